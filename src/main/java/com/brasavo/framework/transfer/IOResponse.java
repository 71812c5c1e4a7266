/*
 * Sends a response object under the given command name and may throw IOException.
 */
package com.brasavo.framework.transfer;

import java.io.IOException;

public interface IOResponse {
	void doResponse(String cmd,Object response) throws IOException;
}
