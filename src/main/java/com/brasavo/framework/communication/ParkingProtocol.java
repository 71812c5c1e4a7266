/*
 * Packs ten fields into the 32-bit frame ID and reads them back. The two frame-split bits have
 * their own methods, and generateId leaves them at zero. Each field is placed by put and read by
 * get, using a width and a shift that match the layout above.
 */
package com.brasavo.framework.communication;

/**
 * 停车场协议32位帧ID的编解码（单例）。各字段从高位到低位：
 * <pre>
 * bit 31     多帧标志
 * bit 30     多帧的结束帧标志
 * bit 29     加密标志
 * bit 28     需要应答ACK
 * bit 25-27  类型（3位）：0 应答帧，1 数据帧，4 广播帧
 * bit 24     标志头head（1位）
 * bit 23     标志tag（1位）
 * bit 15-22  方向dir（8位），0表示来自PC端，0xC0-0xFF为不同厂家自定义
 * bit 13-14  优先级priority（2位）
 * bit 5-12   地址address（8位）
 * bit 2-4    设备号device（3位）
 * bit 0-1    端口port（2位）
 * </pre>
 * 超出字段宽度的值只保留低位。单帧时多帧和结束标志都为0。
 */
public class ParkingProtocol {

	private static final int MULTI_BIT = 1 << 31;

	private static final int END_BIT = 1 << 30;

	private static final ParkingProtocol instance = new ParkingProtocol();

	public static ParkingProtocol getInstance() {
		return instance;
	}

	private ParkingProtocol() {
	}

	public int generateId(int head, int tag, int dir, int priority, int address, int device, int port, int needAck,
			int type, int crypt) {
		// Example: needAck 1, type 1 and address 5 give 0x10000000 | 0x02000000 | 0xA0 =
		// 0x120000A0, for which isNeedACK is true and isACK is false.
		return put(crypt, 1, 29) | put(needAck, 1, 28) | put(type, 3, 25) | put(head, 1, 24) | put(tag, 1, 23)
				| put(dir, 8, 15) | put(priority, 2, 13) | put(address, 8, 5) | put(device, 3, 2) | put(port, 2, 0);
	}

	public int setSingleFrame(int id) {
		// Clearing bits 31 and 30 gives the single-frame form and leaves every other field
		// unchanged.
		return id & ~(MULTI_BIT | END_BIT);
	}

	public int setNonendMultiFrameBit(int id) {
		// Marks a frame of a multi-frame packet that is not the last one; the last frame uses
		// setEndMultiFrameBit instead.
		return (id | MULTI_BIT) & ~END_BIT;
	}

	public int setEndMultiFrameBit(int id) {
		return id | MULTI_BIT | END_BIT;
	}

	public boolean isMutiFrame(int id) {
		return (id & MULTI_BIT) != 0;
	}

	public boolean isEndFrame(int id) {
		return (id & END_BIT) != 0;
	}

	public boolean isNeedACK(int id) {
		return get(id, 1, 28) == 1;
	}

	public boolean isACK(int id) {
		return get(id, 3, 25) == 0;
	}

	public boolean isBroadcast(int id) {
		return get(id, 3, 25) == 4;
	}

	public boolean isComeFromPC(int id) {
		return getDir(id) == 0;
	}

	public int getDir(int id) {
		return get(id, 8, 15);
	}

	public int getPriority(int id) {
		return get(id, 2, 13);
	}

	public int getAddress(int id) {
		return get(id, 8, 5);
	}

	public int getDevice(int id) {
		return get(id, 3, 2);
	}

	public int getPort(int id) {
		return get(id, 2, 0);
	}

	private static int put(int value, int width, int shift) {
		// The mask drops bits beyond the width: dir 0x1FF with width 8 keeps 0xFF.
		return (value & ((1 << width) - 1)) << shift;
	}

	private static int get(int id, int width, int shift) {
		// The unsigned shift moves bit 31 down without sign extension, and the mask then keeps
		// only the field's width.
		return (id >>> shift) & ((1 << width) - 1);
	}

}
