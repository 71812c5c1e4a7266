/*
 * Computes a 16-bit CRC over a byte range or a ByteBuffer's remaining bytes; both overloads start
 * at 0xFFFF and feed each byte through the same update.
 */
package com.brasavo.framework;

import java.nio.ByteBuffer;

/**
 * CRC-16/CCITT-FALSE（多项式0x1021，初值0xFFFF，不反转，无异或输出），结果为0..0xFFFF。
 */
public class CRC16 {

	public static int calculate(byte[] data, int offset, int length) {
		// Empty input leaves the initial value, so a zero length returns 0xFFFF.
		int crc = 0xFFFF;
		for (int i = offset; i < offset + length; i++) {
			crc = update(crc, data[i]);
		}
		return crc;
	}

	/**
	 * 计算position到limit之间的数据，不移动position。
	 */
	public static int calculate(ByteBuffer buf) {
		int crc = 0xFFFF;
		for (int i = buf.position(); i < buf.limit(); i++) {
			crc = update(crc, buf.get(i));
		}
		return crc;
	}

	private static int update(int crc, byte b) {
		crc ^= (b & 0xFF) << 8;
		for (int j = 0; j < 8; j++) {
			crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		// Shifts push bits above bit 15, so the mask keeps the value within 0..0xFFFF before the
		// next byte.
		return crc & 0xFFFF;
	}

}
