/*
 * Base for handlers in a ReadWriteProtocolHandlerChain, with one method per direction and a helper
 * that reports write errors to the send callback.
 */
package com.brasavo.framework.communication;

/**
 * 协议处理器，返回true时消息继续在处理链中传递，false时停止。
 */
public abstract class AbstractProtocolHandler {

	protected abstract boolean handleRead(ProtocolContext ctx) throws Exception;

	protected abstract boolean handleWrite(ProtocolContext ctx) throws Exception;

	/**
	 * 把写异常交给上下文当前的发送回调。
	 */
	protected void handleWriteExceptionCallback(ProtocolContext ctx, Throwable ex) {
		// The key is the one BasicCommunicationHandle.send stores; if no callback is stored there,
		// the error is dropped here.
		SendCallbackHandler handler = (SendCallbackHandler) ctx.getAttribute("send.callback.handler");
		if (handler != null) {
			handler.onSendException(ex, ctx.getCommunicationHandle());
		}
	}

}
