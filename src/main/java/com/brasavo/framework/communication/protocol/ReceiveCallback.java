/*
 * Receives the reply to a sent message, or is told that waiting for it timed out.
 */
package com.brasavo.framework.communication.protocol;

/**
 * 等待响应的回调
 */
public interface ReceiveCallback {

	void doReceiver(Receiver receiver, int sendId) throws Exception;

	void onWaitTimeout() throws Exception;

	long getWaitTimeoutMills();

}
