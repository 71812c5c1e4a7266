/*
 * Callback contract through which the lower layer reports whether a send completed, failed with an
 * exception or timed out.
 */
package com.brasavo.framework.communication;

/**
 * 底层发送结果回调
 */
public interface SendCallbackHandler {

	void onSendCompleted(CommunicationHandle handle);

	void onSendException(Throwable exception, CommunicationHandle handle);

	void onSendTimeout(CommunicationHandle handle);

}
