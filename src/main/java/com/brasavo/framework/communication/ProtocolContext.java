/*
 * Carries one message and its attributes through the handler chain. The handle is fixed, but any
 * handler can replace the message, and later handlers see the replacement.
 */
package com.brasavo.framework.communication;

/**
 * 协议处理上下文，在处理链中传递消息和属性。
 */
public class ProtocolContext extends SimpleAttributeHolder {

	private final CommunicationHandle communicationHandle;

	private Object message;

	public ProtocolContext(CommunicationHandle communicationHandle, Object message) {
		this.communicationHandle = communicationHandle;
		this.message = message;
	}

	public CommunicationHandle getCommunicationHandle() {
		return communicationHandle;
	}

	public Object getMessage() {
		return message;
	}

	public void setMessage(Object message) {
		this.message = message;
	}

}
