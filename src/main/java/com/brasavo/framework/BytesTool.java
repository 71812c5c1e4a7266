/*
 * Converts between bytes and text or integers without shared state. It covers upper-case hex for
 * arrays and for a ByteBuffer's remaining bytes, URL-safe unpadded Base64 through compressBytes
 * and unCompress, and four-byte big-endian ints through bytesToInt and intToBytes, each pair being
 * the inverse of the other.
 */
package com.brasavo.framework;

import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * 字节工具：十六进制、压缩文本（URL安全的Base64，无填充）和大端整数的转换。
 */
public class BytesTool {

	/**
	 * Indexed by a nibble value 0 to 15; output is upper case, so callers that need lower case
	 * convert afterwards, as MD5Encode does.
	 */
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String byteArrayToHexString(byte[] data) {
		return byteArrayToHexString(data, 0, data.length);
	}

	public static String byteArrayToHexString(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// The mask after the shift undoes sign extension: for byte 0xA5 (-91), >> 4 gives
			// 0xFFFFFFFA and & 0x0F gives 0xA, so the pair is "A5".
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static byte[] hexStringToByteArray(String hex) {
		// Two characters make one byte; an odd trailing character is dropped, so "ABC" gives the
		// single byte 0xAB.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) | Character.digit(hex.charAt(i * 2 + 1), 16));
		}
		return data;
	}

	/**
	 * 十六进制显示position到limit之间的数据，不移动position。
	 */
	public static String byteBufferToHexString(ByteBuffer buf) {
		StringBuilder sb = new StringBuilder(buf.remaining() * 2);
		for (int i = buf.position(); i < buf.limit(); i++) {
			byte b = buf.get(i);
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	public static String compressBytes(byte[] data) {
		return compressBytes(data, 0, data.length);
	}

	public static String compressBytes(byte[] data, int offset, int length) {
		// Every three input bytes become four characters; a leftover one or two bytes become two
		// or three characters, since no padding is written.
		ByteBuffer buf = Base64.getUrlEncoder().withoutPadding().encode(ByteBuffer.wrap(data, offset, length));
		return new String(buf.array(), buf.arrayOffset(), buf.remaining(), java.nio.charset.StandardCharsets.US_ASCII);
	}

	public static byte[] unCompress(String text) {
		// The URL decoder accepts text with or without padding and throws IllegalArgumentException
		// on characters outside the URL-safe alphabet.
		return Base64.getUrlDecoder().decode(text);
	}

	public static int bytesToInt(byte[] data, int offset) {
		// Reads data[offset] as the most significant byte, so the array needs at least offset + 4
		// bytes.
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
				| (data[offset + 3] & 0xFF);
	}

	public static byte[] intToBytes(int value) {
		// For 0x01020304 this yields {1, 2, 3, 4}, which bytesToInt at offset 0 turns back into
		// the same value.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

}
