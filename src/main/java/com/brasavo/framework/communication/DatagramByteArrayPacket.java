/*
 * Presents a DatagramPacket's buffer, offset and length as a byte range without copying.
 */
package com.brasavo.framework.communication;

import java.net.DatagramPacket;

/**
 * 基于DatagramPacket的数据包
 */
public class DatagramByteArrayPacket implements ByteArrayPacket {

	private final DatagramPacket datagramPacket;

	public DatagramByteArrayPacket(int size) {
		// Creates a fresh buffer of size bytes for receiving; after a receive, the packet's length
		// is the number of bytes that arrived, and getByteArrayLength reports it.
		this(new DatagramPacket(new byte[size], size));
	}

	public DatagramByteArrayPacket(DatagramPacket datagramPacket) {
		this.datagramPacket = datagramPacket;
	}

	public DatagramPacket getDatagramPacket() {
		return datagramPacket;
	}

	@Override
	public byte[] getByteArray() {
		return datagramPacket.getData();
	}

	@Override
	public int getByteArrayOffset() {
		return datagramPacket.getOffset();
	}

	@Override
	public int getByteArrayLength() {
		return datagramPacket.getLength();
	}

}
