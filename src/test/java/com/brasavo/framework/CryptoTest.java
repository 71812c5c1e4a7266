/*
 * Round-trip tests for the RSA, symmetric and wrapping crypto classes. Each test encrypts a long
 * mixed-script text, decrypts it and compares the result. RSA and the symmetric cipher are also
 * expected to throw when given another key. RSA signatures are expected to stop verifying once one
 * data byte changes.
 */
package com.brasavo.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoTest {

	/**
	 * Over 300 characters, mixing Chinese and ASCII, so its UTF-8 byte length differs from its
	 * char count. The char array starts as NUL chars, which are replaced by 'x'.
	 */
	private static final String TEXT = "停车场 parking data 0123456789 ".concat(new String(new char[300]).replace('\0', 'x'));

	@Test
	public void rsaEncryptsWithPublicAndDecryptsWithPrivateKey() throws Exception {
		Map<String, Object> keys = RsaUtil.generator();
		Key pub = (Key) keys.get("RSAPublicKey");
		Key priv = (Key) keys.get("RSAPrivateKey");
		// Keys from the generator are expected to have a 2048-bit modulus.
		assertEquals(2048, ((RSAKey) pub).getModulus().bitLength());
		String encrypted = new RsaCrypto(pub).encrypt(TEXT);
		assertEquals(TEXT, new RsaCrypto(priv).decrypt(encrypted));
		try {
			// The private key of a freshly generated pair must fail with an unchecked exception.
			new RsaCrypto((Key) RsaUtil.generator().get("RSAPrivateKey")).decrypt(encrypted);
			fail("a wrong key must not decrypt");
		} catch (RuntimeException expected) {
		}
		// keys of 1024 bits made before still work
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// This pair comes straight from the JDK generator rather than RsaUtil, so only RsaCrypto
		// handles it.
		generator.initialize(1024);
		KeyPair old = generator.generateKeyPair();
		assertEquals(TEXT, new RsaCrypto(old.getPrivate()).decrypt(new RsaCrypto(old.getPublic()).encrypt(TEXT)));
		byte[] data = TEXT.getBytes("UTF-8");
		String sign = RsaUtil.sign(data, (PrivateKey) priv);
		assertTrue(RsaUtil.verify(data, (PublicKey) pub, sign));
		// Changing one byte of the signed data must make the same signature fail.
		data[0]++;
		assertFalse(RsaUtil.verify(data, (PublicKey) pub, sign));
	}

	@Test
	public void symmetricCryptoRoundTripsAndRefusesAnotherKey() throws Exception {
		// A 16-byte key gives AES-128. The other key below differs from it only in its first byte.
		SymmetricCrypto crypto = new SymmetricCrypto(new SecretKeySpec(new byte[16], "AES"));
		assertEquals(TEXT, crypto.decrypt(crypto.encrypt(TEXT)));
		// The ByteBuffer overloads are checked too, and the result is read from its position to
		// its limit.
		ByteBuffer encrypted = crypto.encrypt(ByteBuffer.wrap(new byte[] { 1, 2, 3 }));
		ByteBuffer plain = crypto.decrypt(encrypted);
		byte[] out = new byte[plain.remaining()];
		plain.get(out);
		assertArrayEquals(new byte[] { 1, 2, 3 }, out);
		byte[] other = new byte[16];
		other[0] = 1;
		try {
			new SymmetricCrypto(new SecretKeySpec(other, "AES")).decrypt(crypto.encrypt(TEXT));
			fail("a wrong key must not decrypt");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void defaultCryptoUsesTheWrappedCrypto() {
		// The wrapped cipher XORs each byte with 0x5A, so it is its own inverse and the expected
		// hex can be worked out by hand.
		DefaultCrypto crypto = new DefaultCrypto(new Crypto() {
			@Override
			public byte[] encrypt(byte[] data, int offset, int length) {
				byte[] out = new byte[length];
				for (int i = 0; i < length; i++) {
					out[i] = (byte) (data[offset + i] ^ 0x5A);
				}
				return out;
			}

			@Override
			public byte[] decrypt(byte[] data, int offset, int length) {
				return encrypt(data, offset, length);
			}
		});
		String hex = crypto.encryptToHex("abc");
		// For example, 'a' is 0x61, and 0x61 XOR 0x5A gives 0x3B as the first byte.
		assertEquals(BytesTool.byteArrayToHexString(new byte[] { 'a' ^ 0x5A, 'b' ^ 0x5A, 'c' ^ 0x5A }), hex);
		assertEquals("abc", crypto.decryptHexToUtf8(hex));
		assertEquals(TEXT, crypto.decrypt(crypto.encrypt(TEXT)));
	}

}
