/*
 * Encrypts and decrypts byte ranges with one fixed key, choosing the cipher by the key's algorithm
 * name.
 */
package com.brasavo.framework;

import java.nio.ByteBuffer;
import java.security.Key;

import javax.crypto.Cipher;

/**
 * 对称加密（算法取自密钥，如AES），每次调用新建Cipher。
 */
public class SymmetricCrypto extends BasicCrypto {

	private Key key;

	public SymmetricCrypto(Key key) {
		this.key = key;
	}

	@Override
	public ByteBuffer decrypt(byte[] encryptData, int offset, int length) {
		return ByteBuffer.wrap(doFinal(Cipher.DECRYPT_MODE, encryptData, offset, length));
	}

	@Override
	public byte[] encryptToBytes(byte[] data, int offset, int size) {
		return doFinal(Cipher.ENCRYPT_MODE, data, offset, size);
	}

	private byte[] doFinal(int mode, byte[] data, int offset, int length) {
		try {
			// A new Cipher per call avoids sharing cipher state across threads; the transformation
			// is only the algorithm name, so mode and padding are the provider's defaults for it.
			Cipher cipher = Cipher.getInstance(key.getAlgorithm());
			cipher.init(mode, key);
			return cipher.doFinal(data, offset, length);
		} catch (Exception e) {
			// Any failure, including a wrong key or corrupt input, surfaces as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

}
