/*
 * Groups the frames of one application packet with a sequence byte and the ParkingSocketAddress
 * they belong to.
 */
package com.brasavo.framework.communication;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个应用数据包拆分成的数据帧
 */
public class ParkingDataFramePacket {

	private final List<ParkingDataFrame> frameList;

	private byte sequence;

	private ParkingSocketAddress socketAddress;

	public ParkingDataFramePacket(int frameCount) {
		// frameCount only sizes the list, which starts empty; getFrameList returns this live list,
		// so callers can modify it.
		frameList = new ArrayList<ParkingDataFrame>(frameCount);
	}

	public List<ParkingDataFrame> getFrameList() {
		return frameList;
	}

	public byte getSequence() {
		return sequence;
	}

	public void setSequence(byte sequence) {
		this.sequence = sequence;
	}

	public ParkingSocketAddress getSocketAddress() {
		return socketAddress;
	}

	public void setSocketAddress(ParkingSocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

}
