/*
 * Builds outgoing requests, with either a generated message id or a given one.
 */
package com.brasavo.framework.transfer;

public interface DataRequestFactory {
	DataRequest createDataRequest(String cmd, Object data);
	DataRequest createDataRequest(String cmd, String msgId, Object data);
}
