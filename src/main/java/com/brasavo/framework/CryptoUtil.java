/*
 * Offers one-shot digests (MD5, SHA-256), HMAC-SHA256, reading a serialized Key, and RSA wrapping
 * of a secret key. Checked failures in the digest and HMAC paths become RuntimeException, while
 * the key methods pass their exceptions to the caller.
 */
package com.brasavo.framework;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 摘要、HMAC和密钥包装工具。
 */
public class CryptoUtil {

	public static byte[] MD5Encode(byte[] data) {
		return digest("MD5", data);
	}

	/**
	 * UTF-8字节的MD5，小写十六进制。
	 */
	public static String MD5Encode(String data) {
		try {
			// UTF-8 is always present on the Java platform, so the catch is not expected to run;
			// the hex step yields upper case, hence the lowercasing.
			return BytesTool.byteArrayToHexString(MD5Encode(data.getBytes("UTF-8"))).toLowerCase();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] SHA256Encode(byte[] data) {
		return digest("SHA-256", data);
	}

	/**
	 * A new Mac per call keeps calls independent across threads; a null key makes SecretKeySpec
	 * throw, and that is wrapped like the other failures.
	 */
	public static byte[] HmacSHA256Encode(byte[] key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 读取Java序列化的密钥对象。
	 */
	public static Key readKeyFromInputStream(InputStream in) throws Exception {
		return (Key) new ObjectInputStream(in).readObject();
	}

	/**
	 * wrapKey and unWrapKey are paired: a key wrapped with one RSA key comes back from unWrapKey
	 * given the matching key and the secret key's algorithm name, for example "AES".
	 */
	public static byte[] wrapKey(Key wrappingKey, Key keyToWrap) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.WRAP_MODE, wrappingKey);
		return cipher.wrap(keyToWrap);
	}

	public static Key unWrapKey(Key unwrappingKey, byte[] wrappedKey, String keyAlgorithm) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.UNWRAP_MODE, unwrappingKey);
		return cipher.unwrap(wrappedKey, keyAlgorithm, Cipher.SECRET_KEY);
	}

	/**
	 * Each call gets a fresh MessageDigest, so no digest state is shared between threads.
	 */
	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

}
