/*
 * Fills in DefaultDataConnection's transport hooks for tests, so signing, encryption, request
 * matching and action dispatch run unchanged on in-memory strings. The static timeout pool,
 * executor and id counter are shared by every instance. Every future is built on the pool,
 * deliveries and handlers run on the executor, and msgIds draw from one JVM-wide counter.
 */
package com.brasavo.framework.transfer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.impl.DefaultOperationFuture;
import com.brasavo.framework.impl.HashTimeoutObjectPool;

/**
 * The transport a caller supplies: strings go to the peer connection in memory, or into {@link #sent}
 * when there is no peer. Messages refused on receipt land in {@link #errors}.
 */
public class TestConnection extends DefaultDataConnection {

	static final TimeoutObjectPool pool = new HashTimeoutObjectPool(2);
	static final ExecutorService work = Executors.newCachedThreadPool();
	private static final AtomicLong ids = new AtomicLong();

	TestConnection peer;
	String signKey;
	TransferCrypto crypto;
	final BlockingQueue<String> sent = new LinkedBlockingQueue<String>();
	final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();

	TestConnection(String signKey, TransferCrypto crypto) {
		this.signKey = signKey;
		this.crypto = crypto;
	}

	/** Receives one message, as the transport would. */
	public void receive(String message) {
		// hanldeMessage parses and dispatches the message. Failures go to errors instead of
		// propagating to the caller's thread.
		try {
			hanldeMessage(message);
		} catch (Exception ex) {
			errors.add(ex);
		}
	}

	@Override
	public void directSend(final String sendString, SendCallback sendCallback) {
		// With no peer, the string is queued in sent and the send callback is not invoked.
		if (peer == null) {
			sent.add(sendString);
			return;
		}
		// Delivery runs on the work pool so the sender is not blocked by the receiver's handling.
		// onSendComplete fires after the task is submitted, possibly before delivery.
		work.submit(new Runnable() {
			@Override
			public void run() {
				peer.receive(sendString);
			}
		});
		sendCallback.onSendComplete();
	}

	@Override
	public String getSignKey() {
		return signKey;
	}

	@Override
	public TransferCrypto getCrypto() {
		return crypto;
	}

	@Override
	public TimeoutObjectPool getTimeoutObjectPool() {
		return pool;
	}

	@Override
	protected Object createWaitResponseKey(DataRequest dataRequest) {
		// Waiting requests are keyed by msgId, and replies carry the same msgId, so the two keys
		// match.
		return dataRequest.getMsgId();
	}

	@Override
	protected Object getWaitResponseKey(DataResponse response) {
		return response.getMsgId();
	}

	@Override
	protected ExecutorService getWorkThreadPool() {
		return work;
	}

	@Override
	protected OperationFutureHandler<DataResponse> createDefaultOperationFuture() {
		return new DefaultOperationFuture<DataResponse>(pool);
	}

	@Override
	protected void exceptionCaught(Throwable ex) {
		errors.add(ex);
	}

	@Override
	protected String createMsgId(String cmd, Object data) {
		// Produces ids such as "greet-1" and then "greet-2"; the counter is static, so two
		// connections never produce the same id.
		return cmd + "-" + ids.incrementAndGet();
	}

}
