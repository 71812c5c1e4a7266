/*
 * Receives a reply, a send or processing failure, or the wait timeout.
 */
package com.brasavo.framework.transfer;

public interface DataResponseCallback {
	void onResponse(DataResponse response) throws Exception;
	void onException(Throwable ex);
	void onWaitTimeout();
}
