/*
 * Concrete BasicCrypto that hands the cipher work to a wrapped Crypto, whose ranged encrypt and
 * decrypt return byte arrays; those arrays are then encoded or wrapped by the overridden and
 * inherited helpers.
 */
package com.brasavo.framework;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class DefaultCrypto extends BasicCrypto {

	private Crypto crypto;

	public DefaultCrypto(Crypto crypto) {
		super();
		this.crypto = crypto;
	}

	@Override
	public String decryptToCompress(byte[] encryptData) {

		return BytesTool.compressBytes(decryptToBytes(encryptData));
	}

	@Override
	public String decryptToUtf8(byte[] encryptData) {
		try {
			return new String(decryptToBytes(encryptData), CommonCrypto.charset_utf8);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public String decryptToHex(byte[] encryptData) {

		return BytesTool.byteArrayToHexString(decryptToBytes(encryptData));
	}

	@Override
	public byte[] decryptToBytes(byte[] encryptData, int offset, int length) {

		return crypto.decrypt(encryptData, offset, length);
	}

	@Override
	public ByteBuffer decrypt(byte[] encryptData, int offset, int length) {
		return ByteBuffer.wrap(decryptToBytes(encryptData, offset, length));
	}

	@Override
	public byte[] encryptToBytes(byte[] data, int offset, int length) {
		return crypto.encrypt(data, offset, length);
	}

	public Crypto getCrypto() {
		return crypto;
	}

	

}
