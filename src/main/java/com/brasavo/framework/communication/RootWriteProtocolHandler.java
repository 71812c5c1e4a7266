package com.brasavo.framework.communication;

/**
 * 处理链最后的写处理器：把消息中的每个数据包交给通信单元发送。
 */
public class RootWriteProtocolHandler extends AbstractProtocolHandler {

	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		return true;
	}

	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		Object message = ctx.getMessage();
		Object[] packets = message instanceof Object[] ? (Object[]) message : new Object[] { message };
		BasicCommunicationHandle handle = (BasicCommunicationHandle) ctx.getCommunicationHandle();
		SendCallbackHandler handler = (SendCallbackHandler) ctx.getAttribute("send.callback.handler");
		for (Object packet : packets) {
			try {
				handle.localSend(packet, handler);
			} catch (Throwable ex) {
				handler.onSendException(ex, handle);
				return false;
			}
		}
		return true;
	}

}
