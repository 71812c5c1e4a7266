/*
 * Sends one HMP application packet over a MINA TCP session, either as a request or as a response
 * to a received packet. The packet's action name, ids and addresses live in inherited HMPAppPacket
 * state, and the action handler encodes the sender itself. The frame handler then wraps the result
 * into an IoBuffer, which is written asynchronously. A listener reports the outcome to the
 * SendCallback. An AtomicBoolean allows only one write in flight per instance; calling again
 * before completion throws.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.tcp.TcpFrameProtocolHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

/**
 * 负责 TCP 数据发送
 */
public class P2pMinaSender extends HMPAppPacket implements ResponseSender, RequestSender {
	
	private static Logger logger = Logger.getLogger(P2pMinaSender.class.getName());

	/**
	 * 请求的接收者
	 */
	private Receiver receiver;
	/**
	 * mina 连接
	 */
	private IoSession ioSession;

	/**
	 * True from the moment doSend claims the instance until the write listener or the failure path
	 * clears it.
	 */
	private AtomicBoolean sending = new AtomicBoolean(false);
	
	private static final String RESPONSE_SUFFIX = ".response";

	private TcpFrameProtocolHandler frameProtocolHandler;

	private P2pTcpActionProtocolHandler actionProtocolHandler;

	public P2pMinaSender(IoSession ioSession, TcpFrameProtocolHandler frameProtocolHandler, P2pTcpActionProtocolHandler actionProtocolHandler) {
		this(ioSession, null,frameProtocolHandler,actionProtocolHandler);
	}

	public P2pMinaSender(IoSession ioSession, Receiver receiver, TcpFrameProtocolHandler frameProtocolHandler, P2pTcpActionProtocolHandler actionProtocolHandler) {
		this.ioSession = ioSession;
		this.receiver = receiver;
		this.frameProtocolHandler = frameProtocolHandler;
		this.actionProtocolHandler = actionProtocolHandler;
		// When a receiver is given, the action name defaults to the receiver's name with the
		// response suffix.
		if(receiver != null){
			this.setResponseActionName();
		}
	}
	
	private void setResponseActionName() {
		if(receiver != null){
			String actionName = receiver.getActionName();
			if(actionName == null){
				actionName = "";
			}
			// For example, "/foo" becomes "/foo.response", "/foo.response" is kept as is, and a
			// null name becomes ".response".
			if(!actionName.endsWith(RESPONSE_SUFFIX)){
				actionName += RESPONSE_SUFFIX;
			}
			this.setActionName(actionName);
		}
	}
	
	@Override
	public void setRequestActionName(String actionName) {
		setActionName(actionName);
	}
	
	@Override
	public String getRequestActionName() {
		return getActionName();
	}

	@Override
	public int doRequest(SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException {
		setResponse(false);
		// A request needs a non-empty action name before any I/O happens.
		if (getRequestActionName() == null || getRequestActionName().length() == 0) {
			throw new IOException("ActionName is NULL!");
		}
		return doSend(sendCallback, receiveCallback);
	}

	@Override
	public int doResponse(SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException {
		if (receiver != null) {
			setResponse(true);
			// Restores the derived response name if it was set to null after construction.
			if(getActionName() == null){
				setResponseActionName();
			}
			// Returns the received packet's send id as the remote send id and copies its
			// addresses.
			setRemoteSendId(receiver.getRemoteSendId());
			setRemoteAddress(receiver.getRemoteAddress());
			setLocalAddress(receiver.getLocalAddress());
			return doSend(sendCallback, receiveCallback);
		} else {
			throw new IOException("receiver is null! can not response!");
		}
	}

	/**
	 * 负责 TCP 数据发送
	 * @param sendCallback
	 * @param receiveCallback
	 * @return
	 * @throws IOException
	 */
	protected int doSend(final SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException {
		// When the session is closed, nothing is encoded and no new id is assigned; the callback
		// gets an IOException and the current send id is returned.
		if(!ioSession.isConnected()){
			if(sendCallback != null){
				sendCallback.onException(new IOException("session closed"));
			}
			return getSendId();
		}

		// Only the caller that flips the flag from false to true may send; others take the else
		// branch.
		if (sending.compareAndSet(false, true)) {
			try {
				// Each send takes a new id from the inherited IDSEQ counter.
				int id = IDSEQ.incrementAndGet();
				setSendId(id);
				setReceiveCallback(receiveCallback);
				
				// Overwrites any remote address copied from the receiver with the MINA session's
				// peer address.
				setRemoteAddress(ioSession.getRemoteAddress());

				// Encoding reads this packet's fields, so the ids, callback and addresses must be
				// set before this point.
				ByteBuffer byteBuffer = actionProtocolHandler.handleWrite(this);
				
				IoBuffer ioBuffer = frameProtocolHandler.handleWriteToIoBuffer(byteBuffer);
				
				ioSession.write(ioBuffer).addListener(new IoFutureListener<IoFuture>() {
					@Override
					public void operationComplete(IoFuture future) {
						// The flag is cleared before the callbacks run, so a callback can start
						// the next send on this instance.
						sending.set(false);
						WriteFuture writeFuture = (WriteFuture)future;
						// Without a callback, a failed write is only logged.
						if(writeFuture.getException() != null) {
							if(sendCallback!=null) {
								try {
									sendCallback.onException(writeFuture.getException());
								} catch (Throwable e)
								{
									logger.log(Level.SEVERE, "invoke SendCallback.onException error!", e);
								}
							}
							else
							{
								logger.log(Level.SEVERE, getRemoteAddress() + " OP_WRITE failed! " + writeFuture.getException());
							}
							
						}
						else {
							try {
								if (sendCallback != null) {
									sendCallback.onCompleted();
								}
							} catch (Throwable e)
							{
								logger.log(Level.SEVERE, "invoke SendCallback.onCompleted error!", e);
							}
						}
					}
				});
			} catch (Exception e) {
				// A synchronous failure in encoding or writing is logged, the flag is reset and
				// the callback is notified; it is not rethrown, so the caller still gets the send
				// id.
				try {
					logger.log(Level.SEVERE, getRemoteAddress() + " OP_WRITE failed!", e);
				} finally {
					try {
						sending.set(false);
						if(sendCallback != null) {
							sendCallback.onException(e);
						}
					} catch (Throwable e1)
					{
						logger.log(Level.SEVERE, "invoke SendCallback.onException error!", e1);
					}
				}
			}
			// Returns the id assigned above, before the asynchronous write has finished.
			return getSendId();
		} else {
			// Thrown while an earlier write is still pending; callers should wait for onCompleted
			// or onException first.
			throw new IOException("发送未完成！请稍后再调用此方法，是否完成，可以通过SendCallback的onException()和onCompleted()来判断!");
		}
	}
}
