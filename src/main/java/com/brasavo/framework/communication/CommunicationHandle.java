/*
 * Contract of a communication endpoint as protocol handlers see it. It covers the lifecycle,
 * sending with a callback, the local address and transport kind, and the ACK settings and listener
 * used by acknowledged sends.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.TimeoutObjectPool;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * 通信单元：通过处理链发送消息，并把收到的数据交给处理链。
 */
public interface CommunicationHandle {

	Logger getLogger();

	TimeoutObjectPool getTimeoutObjectPool();

	/**
	 * 发送消息，结果通过handler通知，不抛出处理链中的异常。
	 */
	void send(Object message, SendCallbackHandler handler) throws IOException;

	SocketAddress getLocalAddress();

	boolean isStart();

	TransportProtocol protocol();

	/**
	 * RootWriteProtocolHandler and DirectSendTask read the attempt count and the ACK wait settings
	 * when a send awaits an acknowledgement.
	 */
	int getAttemptsToSend();

	long getWaitAckTimeout();

	TimeUnit getWaitAckTimeoutTimeUnit();

	Object start() throws IOException;

	Object shutdown() throws IOException;

	void restart() throws IOException;

	State getState();

	AckListener getAckListener();

	void setAckListener(AckListener ackListener);

	enum State {
		STARTED, STOPPED
	}

	/**
	 * ACK侦听器，isReceiveAck为true表示收到ACK，false表示发出ACK。
	 */
	interface AckListener {

		void onAck(SocketAddress receiveAddress, int id, ProtocolContext context, boolean isReceiveAck);

	}

}
