/*
 * Contract for turning a byte range into encrypted or decrypted bytes.
 */
package com.brasavo.framework;

/**
 * 由应用提供的加密解密实现，DefaultCrypto包装它。
 */
public interface Crypto {

	byte[] decrypt(byte[] data, int offset, int length);

	byte[] encrypt(byte[] data, int offset, int length);

}
