/*
 * Wraps the network address used for sending together with device-level fields that mirror those
 * of a ParkingProtocol frame ID: address, device, port, priority and a broadcast flag. Every field
 * except the network address is set after construction.
 */
package com.brasavo.framework.communication;

import java.net.SocketAddress;

/**
 * 停车场设备地址：设备地址、设备号、端口、优先级、是否广播，以及实际的网络地址。
 */
public class ParkingSocketAddress extends SocketAddress implements Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * A short holding an address value; toString prints it unsigned.
	 */
	private short address;

	private byte device;

	private byte port;

	private byte priority;

	private boolean broadCastType;

	private SocketAddress socketAddress;

	/**
	 * @param socketAddress 实际发送的网络地址
	 */
	public ParkingSocketAddress(SocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	public short getAddress() {
		return address;
	}

	public void setAddress(short address) {
		this.address = address;
	}

	public byte getDevice() {
		return device;
	}

	public void setDevice(byte device) {
		this.device = device;
	}

	public byte getPort() {
		return port;
	}

	public void setPort(byte port) {
		this.port = port;
	}

	public byte getPriority() {
		return priority;
	}

	public void setPriority(byte priority) {
		this.priority = priority;
	}

	public boolean isBroadCastType() {
		return broadCastType;
	}

	public void setBroadCastType(boolean broadCastType) {
		this.broadCastType = broadCastType;
	}

	public SocketAddress getSocketAddress() {
		return socketAddress;
	}

	@Override
	public Object clone() {
		try {
			// Object.clone copies fields shallowly, so the clone shares the same network address
			// object.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		// The masks print the byte and short fields unsigned: a device of (byte) 0xFF shows as
		// 255, not -1.
		return socketAddress + "[address=" + (address & 0xFFFF) + ", device=" + (device & 0xFF) + ", port=" + (port & 0xFF)
				+ ", priority=" + (priority & 0xFF) + ", broadcast=" + broadCastType + "]";
	}

}
