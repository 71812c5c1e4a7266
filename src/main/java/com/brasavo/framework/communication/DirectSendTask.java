/*
 * Sends all packets of one message, then waits in the handle's TimeoutObjectPool under an ACK key,
 * with itself as both the stored value and the timeout callback. Each timeout either resends and
 * registers again or, once no resends remain, reports a timeout to the caller's handler. A send
 * failure removes the entry and reports the failure. Success is reported by whoever removes the
 * entry when the ACK arrives.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.TimeoutObjectPool;

import java.util.concurrent.TimeUnit;

/**
 * 等待ACK的直接发送任务：在超时对象池中等待ACK，超时后重发，重发次数用完后通知发送超时；
 * 收到ACK时由协议处理器移除并通知发送完成。
 */
public class DirectSendTask implements TimeoutObjectPool.TimeoutCallback {

	private final BasicCommunicationHandle communicationHandle;

	private final Object[] packets;

	private final SendCallbackHandler sendCallbackHandler;

	/**
	 * Remaining resends; each timeout that triggers a resend decrements it.
	 */
	private volatile int sendTimes;

	/**
	 * @param sendTimes 首次发送之后还可重发的次数
	 */
	DirectSendTask(BasicCommunicationHandle communicationHandle, Object[] packets, SendCallbackHandler sendCallbackHandler,
			int sendTimes) {
		this.communicationHandle = communicationHandle;
		this.packets = packets;
		this.sendCallbackHandler = sendCallbackHandler;
		this.sendTimes = sendTimes;
	}

	/**
	 * 加入超时对象池等待ACK，并发送全部数据包。
	 */
	boolean send(final Object ackKey) {
		final TimeoutObjectPool pool = communicationHandle.getTimeoutObjectPool();
		// Registering before sending means an ACK that returns quickly already finds the entry; a
		// key that is already present fails the send at once.
		if (!pool.addObject(ackKey, this, this, communicationHandle.getWaitAckTimeout(),
				communicationHandle.getWaitAckTimeoutTimeUnit())) {
			sendCallbackHandler.onSendException(new Exception("Failed to join timeout pool!"), communicationHandle);
			return false;
		}
		SendCallbackHandler socketCallback = new SendCallbackHandler() {
			// Per-packet completion is ignored because completion means the ACK arriving.
			@Override
			public void onSendCompleted(CommunicationHandle handle) {
			}

			@Override
			public void onSendException(Throwable exception, CommunicationHandle handle) {
				// Only the caller that removes the entry reports, so a failure after an ACK or a
				// timeout has already taken the entry is not reported twice.
				if (pool.removeObject(ackKey) != null) {
					sendCallbackHandler.onSendException(exception, handle);
				}
			}

			@Override
			public void onSendTimeout(CommunicationHandle handle) {
				onSendException(new Exception("send timeout!"), handle);
			}
		};
		for (Object packet : packets) {
			try {
				communicationHandle.localSend(packet, socketCallback);
			} catch (Throwable ex) {
				// The first failing packet ends the loop, and later packets are not sent.
				socketCallback.onSendException(ex, communicationHandle);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onTimeout(Object key, Object value) throws Exception {
		// With sendTimes 2 the sequence is: timeout, resend with 1 left, timeout, resend with 0
		// left, timeout, onSendTimeout, which makes three transmissions in all. A resend depends
		// on the pool having dropped the key on timeout, since addObject fails for a key that is
		// present.
		if (sendTimes > 0) {
			sendTimes--;
			send(key);
		} else {
			sendCallbackHandler.onSendTimeout(communicationHandle);
		}
	}

	public void setSendTimes(int sendTimes) {
		this.sendTimes = sendTimes;
	}

	public SendCallbackHandler getSendCallbackHandler() {
		return sendCallbackHandler;
	}

	public CommunicationHandle getCommunicationHandle() {
		return communicationHandle;
	}

}
