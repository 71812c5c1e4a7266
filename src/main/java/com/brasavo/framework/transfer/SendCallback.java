/*
 * Reports how one low-level write ended, either in failure or in completion.
 */
package com.brasavo.framework.transfer;

public interface SendCallback {
	void onSendException(Throwable ex);
	void onSendComplete();
}
