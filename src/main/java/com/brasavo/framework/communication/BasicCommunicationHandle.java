/*
 * Drives one communication endpoint. send wraps a message in a ProtocolContext and runs the
 * chain's write path, whose last step calls localSend, while subclasses pass received packets to
 * handleLocalReceivedPacket for the read path. start and shutdown wrap the subclass hooks and own
 * a single-thread executor on which sends run, so queued packets leave in submission order. Errors
 * from either path go to the send callback or the logger instead of the caller.
 * RootWriteProtocolHandler and DirectSendTask read the retry and ACK settings stored here.
 */
package com.brasavo.framework.communication;

import com.brasavo.framework.TimeoutObjectPool;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 通信单元的基础实现：发送时按处理链写顺序处理消息，收到的数据按读顺序处理；
 * 子类实现本地的启动、关闭和发送。
 */
public abstract class BasicCommunicationHandle implements CommunicationHandle {

	protected Logger logger;

	private String name;

	private Map<String, String> config;

	private TimeoutObjectPool timeoutObjectPool;

	private ProtocolHandlerChain protocolHandlerChain;

	/**
	 * Default wait for an ACK: 1000 of the unit held in waitAckTimeoutTimeUnit, that is, one
	 * second.
	 */
	private long waitAckTimeout = 1000;

	private TimeUnit waitAckTimeoutTimeUnit = TimeUnit.MILLISECONDS;

	/**
	 * Total transmissions for a send that awaits an ACK; the default 1 means one send and no
	 * resends.
	 */
	private int attemptsToSend = 1;

	private volatile AckListener ackListener;

	/**
	 * Null before start, after shutdown, or when useSendThread is false; localSend then sends on
	 * the caller's thread.
	 */
	private volatile ExecutorService sendThread;

	public Object start() throws IOException {
		Object r = localStart();
		// The executor is created only after localStart returns, so a failing localStart throws
		// before any thread exists.
		if (useSendThread()) {
			sendThread = Executors.newSingleThreadExecutor();
		}
		return r;
	}

	public Object shutdown() throws IOException {
		// The field is cleared before the old executor stops, so later localSend calls go straight
		// to localSend0 while already queued tasks still run.
		ExecutorService s = sendThread;
		sendThread = null;
		if (s != null) {
			s.shutdown();
		}
		return localShutdown();
	}

	public void restart() throws IOException {
		shutdown();
		start();
	}

	/**
	 * Subclasses return false to keep every send on the calling thread.
	 */
	protected boolean useSendThread() {
		return true;
	}

	protected abstract Object localStart() throws IOException;

	protected abstract Object localShutdown() throws IOException;

	protected abstract void localSend0(Object message, SendCallbackHandler handler) throws IOException;

	/**
	 * 处理链最后一步的发送：有发送线程时在其中发送，否则直接发送。
	 */
	void localSend(final Object message, final SendCallbackHandler handler) throws IOException {
		// Reading the volatile field once means the null check and the execute call use the same
		// value.
		ExecutorService s = sendThread;
		if (s == null) {
			localSend0(message, handler);
			return;
		}
		s.execute(new Runnable() {
			@Override
			public void run() {
				try {
					localSend0(message, handler);
				} catch (Throwable ex) {
					// On the executor thread no caller is waiting to catch, so failures go to the
					// handler instead.
					handler.onSendException(ex, BasicCommunicationHandle.this);
				}
			}
		});
	}

	@Override
	public void send(Object message, SendCallbackHandler handler) throws IOException {
		ProtocolContext ctx = new ProtocolContext(this, message);
		if (message instanceof AppProtocolPacket) {
			AppProtocolPacket packet = (AppProtocolPacket) message;
			// Packet attributes are copied first, so an attribute named "send.callback.handler" on
			// the packet is replaced by the handler argument set next.
			for (Enumeration<String> names = packet.getAttributeNames(); names.hasMoreElements();) {
				String attributeName = names.nextElement();
				ctx.setAttribute(attributeName, packet.getAttribute(attributeName));
			}
		}
		ctx.setAttribute("send.callback.handler", handler);
		try {
			protocolHandlerChain.fireWrite(ctx);
		} catch (Throwable ex) {
			// The attribute is read again because a handler in the chain may have replaced it; if
			// it is null, the error is only logged.
			SendCallbackHandler current = (SendCallbackHandler) ctx.getAttribute("send.callback.handler");
			if (current != null) {
				current.onSendException(ex, this);
			} else if (logger != null) {
				logger.log(Level.SEVERE, "send failed!", ex);
			}
		}
	}

	protected void handleLocalReceivedPacket(Object packet, SocketAddress source) {
		ProtocolContext ctx = new ProtocolContext(this, packet);
		// Handlers on the read path find the sender's address under this key.
		ctx.setAttribute("receive.source.address", source);
		try {
			protocolHandlerChain.fireRead(ctx);
		} catch (Throwable ex) {
			if (logger != null) {
				logger.log(Level.SEVERE, "read failed!", ex);
			}
		}
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getConfig() {
		return config;
	}

	public void setConfig(Map<String, String> config) {
		this.config = config;
	}

	@Override
	public TimeoutObjectPool getTimeoutObjectPool() {
		return timeoutObjectPool;
	}

	public void setTimeoutObjectPool(TimeoutObjectPool timeoutObjectPool) {
		this.timeoutObjectPool = timeoutObjectPool;
	}

	public void setProtocolHandlerChain(ProtocolHandlerChain protocolHandlerChain) {
		this.protocolHandlerChain = protocolHandlerChain;
	}

	@Override
	public int getAttemptsToSend() {
		return attemptsToSend;
	}

	public void setAttemptsToSend(int attemptsToSend) {
		this.attemptsToSend = attemptsToSend;
	}

	@Override
	public long getWaitAckTimeout() {
		return waitAckTimeout;
	}

	public void setWaitAckTimeout(long waitAckTimeout) {
		this.waitAckTimeout = waitAckTimeout;
	}

	@Override
	public TimeUnit getWaitAckTimeoutTimeUnit() {
		return waitAckTimeoutTimeUnit;
	}

	public void setWaitAckTimeoutTimeUnit(TimeUnit waitAckTimeoutTimeUnit) {
		this.waitAckTimeoutTimeUnit = waitAckTimeoutTimeUnit;
	}

	@Override
	public AckListener getAckListener() {
		return ackListener;
	}

	@Override
	public void setAckListener(AckListener ackListener) {
		this.ackListener = ackListener;
	}

}
