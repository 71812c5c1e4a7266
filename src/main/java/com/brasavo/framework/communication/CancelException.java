/*
 * Checked exception carrying only a message, for a cancelled send.
 */
package com.brasavo.framework.communication;

/**
 * 发送被取消
 */
public class CancelException extends Exception {

	private static final long serialVersionUID = 1L;

	public CancelException(String message) {
		super(message);
	}

}
