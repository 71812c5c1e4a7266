/*
 * Final write step that hands packets to the BasicCommunicationHandle; reads pass through
 * unchanged.
 */
package com.brasavo.framework.communication;

/**
 * 处理链最后的写处理器：把消息中的每个数据包交给通信单元发送；上下文有send.ack.key时，
 * 以DirectSendTask等待ACK并重发。
 */
public class RootWriteProtocolHandler extends AbstractProtocolHandler {

	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		return true;
	}

	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		Object message = ctx.getMessage();
		// An Object[] message is sent element by element; anything else is sent as a single
		// packet.
		Object[] packets = message instanceof Object[] ? (Object[]) message : new Object[] { message };
		BasicCommunicationHandle handle = (BasicCommunicationHandle) ctx.getCommunicationHandle();
		SendCallbackHandler handler = (SendCallbackHandler) ctx.getAttribute("send.callback.handler");
		Object ackKey = ctx.getAttribute("send.ack.key");
		if (ackKey != null) {
			// 需要ACK确认：等待ACK并按发送次数重发，收到ACK时由协议处理器移除该任务
			Integer attempts = (Integer) ctx.getAttribute("send.attempt.times");
			// The attempt count includes the first send: attempts 3 gives sendTimes 2, which means
			// two resends, and a count of 0 or less is clamped to no resends.
			int sendTimes = (attempts == null ? handle.getAttemptsToSend() : attempts.intValue()) - 1;
			return new DirectSendTask(handle, packets, handler, Math.max(0, sendTimes)).send(ackKey);
		}
		// Without an ACK key, each packet is handed over once; the first failure stops the rest
		// and is reported to the handler.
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
