/*
 * Reports whether a send completed or failed with an exception.
 */
package com.brasavo.framework.communication.protocol;

/**
 * 发送结果回调
 */
public interface SendCallback {

	void onException(Throwable exception);

	void onCompleted();

}
