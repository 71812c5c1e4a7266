/*
 * Returns strings of a requested length drawn uniformly from 62 digits and letters, using one
 * shared SecureRandom.
 */
package com.brasavo.framework;

import java.security.SecureRandom;

/**
 * 随机字母数字串生成器，线程安全。
 */
public class RandomStringGenerator {

	private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

	private static final RandomStringGenerator instance = new RandomStringGenerator();

	private final SecureRandom random = new SecureRandom();

	public static RandomStringGenerator getDefaultInstance() {
		return instance;
	}

	public String getNewString(int length) {
		char[] buf = new char[length];
		for (int i = 0; i < length; i++) {
			// nextInt(62) gives an index from 0 to 61 per character; a length of 0 returns an
			// empty string, and a negative length throws NegativeArraySizeException.
			buf[i] = CHARS[random.nextInt(CHARS.length)];
		}
		return new String(buf);
	}

}
