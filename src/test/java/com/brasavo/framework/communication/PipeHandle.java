/*
 * In-memory test handle that links two handles. Bytes sent through one are copied and handed to
 * its peer's read path, with the sender's address as the source. Sending runs synchronously on the
 * caller's thread. The handle always reports itself as started and as TCP.
 */
package com.brasavo.framework.communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import com.brasavo.framework.TimeoutObjectPool;

/**
 * A handle for a stream protocol whose sent bytes arrive at its peer as one ByteBuffer a packet.
 */
public class PipeHandle extends BasicCommunicationHandle {

	/**
	 * Must be set before the first send, since each send goes straight to it.
	 */
	public PipeHandle peer;

	private final SocketAddress address;

	public PipeHandle(int port, TimeoutObjectPool pool, ProtocolHandlerChain chain) {
		this.address = new InetSocketAddress("127.0.0.1", port);
		setTimeoutObjectPool(pool);
		setProtocolHandlerChain(chain);
		setLogger(Logger.getLogger("pipe"));
	}

	/** Hands the bytes to this handle's chain as one read from source. */
	public void receive(ByteBuffer data, SocketAddress source) {
		handleLocalReceivedPacket(data, source);
	}

	@Override
	protected Object localStart() {
		return null;
	}

	@Override
	protected Object localShutdown() {
		return null;
	}

	@Override
	protected boolean useSendThread() {
		return false;
	}

	@Override
	protected void localSend0(Object message, SendCallbackHandler handler) throws IOException {
		// The chain must already have turned the message into a ByteArrayPacket. Its slice is
		// copied, so the peer gets bytes that are independent of the sender's array.
		ByteArrayPacket packet = (ByteArrayPacket) message;
		byte[] copy = new byte[packet.getByteArrayLength()];
		System.arraycopy(packet.getByteArray(), packet.getByteArrayOffset(), copy, 0, copy.length);
		// Completion is reported before the peer reads, so the callback sees success even if the
		// peer's handlers then fail.
		handler.onSendCompleted(this);
		peer.handleLocalReceivedPacket(ByteBuffer.wrap(copy), address);
	}

	@Override
	public SocketAddress getLocalAddress() {
		return address;
	}

	@Override
	public boolean isStart() {
		return true;
	}

	@Override
	public TransportProtocol protocol() {
		return TransportProtocol.TCP;
	}

	@Override
	public State getState() {
		return State.STARTED;
	}

}
