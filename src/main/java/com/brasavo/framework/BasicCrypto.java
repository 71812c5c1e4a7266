/*
 * Implements the whole CommonCrypto conversion set on top of two operations left to subclasses:
 * decrypt(byte[], int, int), which returns a ByteBuffer, and encryptToBytes(byte[], int, int).
 * Each decrypt method first turns its input into a byte range: hex through BytesTool, the compress
 * form through BytesTool.unCompress, Base64 through the JDK decoder, or a ByteBuffer's remaining
 * bytes. It then calls the ranged decrypt and returns the ByteBuffer or renders it as bytes, UTF-8
 * text, hex or the compress form. Encryption runs the mirror path: String input is encoded as
 * UTF-8, encrypted to bytes, then text-encoded or wrapped in a ByteBuffer.
 */
package com.brasavo.framework;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Base64;

public abstract class BasicCrypto implements CommonCrypto {

	/**
	 * Renders the buffer's remaining bytes through BytesTool.compressBytes. A heap buffer lends
	 * its backing array directly with offset = position + arrayOffset, so nothing is copied and
	 * its position stays put. A direct buffer is copied into a fresh array, which advances its
	 * position to its limit. For example, a slice with arrayOffset 4, position 2 and limit 10
	 * gives offset 6 and length 8.
	 */
	public String compress(ByteBuffer buf) {
		final int offset;
		final int length;
		byte[] encryptData;

		if (buf.hasArray()) {
			offset = buf.position() + buf.arrayOffset();
			length = buf.remaining();
			encryptData = buf.array();
		} else {
			offset = 0;
			length = buf.remaining();
			encryptData = new byte[length];
			buf.get(encryptData);
		}
		return BytesTool.compressBytes(encryptData, offset, length);
	}

	/**
	 * Decodes the remaining bytes as text in the named charset, reading them in place or by copy
	 * exactly as compress does. An unknown charset name surfaces as a RuntimeException wrapping
	 * the UnsupportedEncodingException.
	 */
	public String toString(ByteBuffer buf, String charsetName) {
		final int offset;
		final int length;
		byte[] encryptData;

		if (buf.hasArray()) {
			offset = buf.position() + buf.arrayOffset();
			length = buf.remaining();
			encryptData = buf.array();

		} else {
			offset = 0;
			length = buf.remaining();
			encryptData = new byte[length];
			buf.get(encryptData);
		}

		try {
			return new String(encryptData, offset, length, charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hex-encodes the remaining bytes, using the same in-place-or-copy rule as compress.
	 */
	public String toHex(ByteBuffer buf) {
		final int offset;
		final int length;
		byte[] encryptData;

		if (buf.hasArray()) {
			offset = buf.position() + buf.arrayOffset();
			length = buf.remaining();
			encryptData = buf.array();

		} else {
			offset = 0;
			length = buf.remaining();
			encryptData = new byte[length];
			buf.get(encryptData);
		}
		return BytesTool.byteArrayToHexString(encryptData, offset, length);
	}

	@Override
	public String decryptToCompress(byte[] encryptData) {
		return compress(decrypt(encryptData));
	}

	@Override
	public String decryptToUtf8(byte[] encryptData) {
		return toString(decrypt(encryptData), CommonCrypto.charset_utf8);
	}

	@Override
	public String decryptToHex(byte[] encryptData) {
		return toHex(decrypt(encryptData));
	}

	@Override
	public byte[] decryptToBytes(byte[] encryptData) {
		// Decrypts the whole array; a null array fails with a NullPointerException on the length
		// read.
		return decryptToBytes(encryptData, 0, encryptData.length);
	}

	@Override
	public byte[] decryptToBytes(byte[] encryptData, int offset, int length) {
		// Copies the decrypted buffer's remaining bytes into a new array, which also moves that
		// buffer's position to its limit.
		ByteBuffer buf = decrypt(encryptData, offset, length);
		byte[] temp = new byte[buf.remaining()];
		buf.get(temp);
		return temp;
	}

	@Override
	public byte[] decryptToBytesHex(String encryptHex) {
		return decryptToBytes(BytesTool.hexStringToByteArray(encryptHex));
	}

	@Override
	public byte[] decryptToBytesCompress(String encryptCompress) {
		return decryptToBytes(BytesTool.unCompress(encryptCompress));

	}

	@Override
	public byte[] decryptToBytesBase64(String encryptBase64) {
		return decryptToBytes(Base64.getDecoder().decode(encryptBase64));

	}

	@Override
	public ByteBuffer decryptHex(String encryptHex) {
		return decrypt(BytesTool.hexStringToByteArray(encryptHex));
	}

	@Override
	public ByteBuffer decryptCompress(String encryptCompress) {
		return decrypt(BytesTool.unCompress(encryptCompress));
	}

	@Override
	public ByteBuffer decryptBase64(String encryptBase64) {
		return decrypt(Base64.getDecoder().decode(encryptBase64));
	}

	@Override
	public ByteBuffer decrypt(byte[] encryptData) {
		return decrypt(encryptData, 0, encryptData.length);
	}

	@Override
	public String decryptCompressToUtf8(String encryptCompressStr) {
		return decryptToUtf8(BytesTool.unCompress(encryptCompressStr));
	}

	@Override
	public String decryptHexToUtf8(String encryptHexStr) {
		return decryptToUtf8(BytesTool.hexStringToByteArray(encryptHexStr));
	}

	@Override
	public String decryptBase64ToUtf8(String encryptBase64Str) {
		return decryptToUtf8(Base64.getDecoder().decode(encryptBase64Str));
	}

	@Override
	public String decrypt(String encryptStr) {
		// Plain String ciphertext is taken to be in the compress form and decrypted to UTF-8 text,
		// the inverse of encrypt(String).
		return decryptCompressToUtf8(encryptStr);
	}

	@Override
	public ByteBuffer decrypt(ByteBuffer encryptBuffer) {
		final int offset;
		final int length;
		byte[] encryptData;
		// Uses the same in-place-or-copy rule as compress. With a heap buffer the subclass
		// receives the whole backing array, so its decrypt must read only the given offset and
		// length.
		if (encryptBuffer.hasArray()) {
			offset = encryptBuffer.position() + encryptBuffer.arrayOffset();
			length = encryptBuffer.remaining();
			encryptData = encryptBuffer.array();

		} else {
			offset = 0;
			length = encryptBuffer.remaining();
			encryptData = new byte[length];
			encryptBuffer.get(encryptData);
		}

		return decrypt(encryptData, offset, length);
	}

	@Override
	public byte[] encryptToBytes(String data) {
		try {
			// UTF-8 is a charset every Java runtime must support, so this catch, like the ones in
			// the other String overloads, only satisfies the checked exception.
			return encryptToBytes(data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] encryptToBytes(byte[] data) {
		return encryptToBytes(data, 0, data.length);
	}

	@Override
	public String encryptToHex(String data) {
		try {
			return encryptToHex(data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String encryptToHex(byte[] data) {
		return encryptToHex(data, 0, data.length);
	}

	@Override
	public String encryptToHex(byte[] data, int offset, int length) {
		return BytesTool.byteArrayToHexString(encryptToBytes(data, offset, length));
	}

	@Override
	public String encryptCompress(String data) {
		try {
			return encryptCompress(data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String encryptCompress(byte[] data) {
		return encryptCompress(data, 0, data.length);
	}

	@Override
	public String encryptCompress(byte[] data, int offset, int length) {
		return BytesTool.compressBytes(encryptToBytes(data, offset, length));
	}

	@Override
	public String encryptToBase64(String data) {
		try {
			return encryptToBase64(data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String encryptToBase64(byte[] data) {
		return encryptToBase64(data, 0, data.length);
	}

	@Override
	public String encryptToBase64(byte[] data, int offset, int length) {
		return Base64.getEncoder().encodeToString(encryptToBytes(data, offset, length));
	}

	@Override
	public String encrypt(String data) {

		// Plain String encryption produces the compress form, matching decrypt(String).
		return encryptCompress(data);
	}

	@Override
	public ByteBuffer encryptToBytesBuffer(String data) {
		try {
			return encrypt(data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public ByteBuffer encrypt(byte[] data) {
		return encrypt(data, 0, data.length);
	}

	@Override
	public ByteBuffer encrypt(ByteBuffer buf) {
		final int offset;
		final int length;
		byte[] encryptData;

		if (buf.hasArray()) {
			offset = buf.position() + buf.arrayOffset();
			length = buf.remaining();
			encryptData = buf.array();

		} else {
			offset = 0;
			length = buf.remaining();
			encryptData = new byte[length];
			buf.get(encryptData);
		}
		return encrypt(encryptData, offset, length);
	}

	@Override
	public ByteBuffer encrypt(byte[] data, int offset, int length) {
		// ByteBuffer.wrap shares the ciphertext array, so the buffer starts at position zero with
		// its limit equal to the ciphertext length.
		return ByteBuffer.wrap(encryptToBytes(data, offset, length));
	}

}
