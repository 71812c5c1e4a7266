/*
 * Handles one incoming request and writes its answer through the given response.
 */
package com.brasavo.framework.transfer;

public interface ServiceAction {
	void execute(ServiceRequest request, IOResponse response) throws Exception;
}
