/*
 * Binds one RSA key to BasicCrypto's encrypt and decrypt hooks by forwarding each call to
 * RsaUtil's block-wise routines, so the same key serves both directions.
 */
package com.brasavo.framework;

import java.nio.ByteBuffer;
import java.security.Key;

public class RsaCrypto extends BasicCrypto {

	private Key rsaKey;

	public RsaCrypto(Key rsaKey) {
		this.rsaKey = rsaKey;
	}

	@Override
	public ByteBuffer decrypt(byte[] encryptData, int offset, int length) {
		return RsaUtil.decrypt(encryptData, offset, length, rsaKey);
	}

	@Override
	public byte[] encryptToBytes(byte[] data, int offset, int size) {
		return RsaUtil.encrypt(data, offset, size, rsaKey);
	}

	public Key getRsaKey() {
		return rsaKey;
	}

}
