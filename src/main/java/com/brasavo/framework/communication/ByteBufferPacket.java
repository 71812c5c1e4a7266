/*
 * Exposes a heap ByteBuffer's remaining bytes as a byte range, optionally paired with the address
 * they came from.
 */
package com.brasavo.framework.communication;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * 基于堆ByteBuffer的数据包，数组视图为position到limit之间的数据。
 */
public class ByteBufferPacket implements ByteArrayPacket {

	private final ByteBuffer byteBuffer;

	private final SocketAddress socketAddress;

	public ByteBufferPacket(ByteBuffer byteBuffer) {
		this(byteBuffer, null);
	}

	public ByteBufferPacket(ByteBuffer byteBuffer, SocketAddress socketAddress) {
		this.byteBuffer = byteBuffer;
		this.socketAddress = socketAddress;
	}

	public ByteBuffer getByteBuffer() {
		return byteBuffer;
	}

	public SocketAddress getSocketAddress() {
		return socketAddress;
	}

	@Override
	public byte[] getByteArray() {
		// array() throws for a direct or read-only buffer, so only writable heap buffers work
		// here.
		return byteBuffer.array();
	}

	@Override
	public int getByteArrayOffset() {
		// Computed on each call, so the range follows later position changes: with arrayOffset 0,
		// position 4 and limit 10, the range is offset 4 and length 6.
		return byteBuffer.arrayOffset() + byteBuffer.position();
	}

	@Override
	public int getByteArrayLength() {
		return byteBuffer.remaining();
	}

}
