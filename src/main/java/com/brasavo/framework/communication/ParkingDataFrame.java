/*
 * Mutable holder for one protocol frame: where its bytes lie in an array, its 32-bit frame ID as
 * ParkingProtocol decodes it, its index, and a separate data offset and length. Fields start at
 * their defaults and are filled through setters.
 */
package com.brasavo.framework.communication;

/**
 * 停车场协议数据帧：帧ID、帧索引以及数据在字节数组中的位置。
 */
public class ParkingDataFrame implements ByteArrayPacket {

	private byte[] byteArray;

	private int byteArrayOffset;

	private int byteArrayLength;

	private int id;

	/**
	 * A byte, so signed: values above 127 read back negative unless masked with & 0xFF.
	 */
	private byte index;

	private int dataOffset;

	private int dataLength;

	@Override
	public byte[] getByteArray() {
		return byteArray;
	}

	public void setByteArray(byte[] byteArray) {
		this.byteArray = byteArray;
	}

	@Override
	public int getByteArrayOffset() {
		return byteArrayOffset;
	}

	public void setByteArrayOffset(int byteArrayOffset) {
		this.byteArrayOffset = byteArrayOffset;
	}

	@Override
	public int getByteArrayLength() {
		return byteArrayLength;
	}

	public void setByteArrayLength(int byteArrayLength) {
		this.byteArrayLength = byteArrayLength;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public byte getIndex() {
		return index;
	}

	public void setIndex(byte index) {
		this.index = index;
	}

	public int getDataOffset() {
		return dataOffset;
	}

	public void setDataOffset(int dataOffset) {
		this.dataOffset = dataOffset;
	}

	public int getDataLength() {
		return dataLength;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	/**
	 * 丢弃帧数据
	 */
	public void recycle() {
		// Clearing the array reference drops this object's hold on the frame buffer; every other
		// field returns to the value a new instance starts with.
		byteArray = null;
		byteArrayOffset = 0;
		byteArrayLength = 0;
		id = 0;
		index = 0;
		dataOffset = 0;
		dataLength = 0;
	}

}
