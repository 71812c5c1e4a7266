/*
 * Generates 2048-bit RSA key pairs, signs and verifies with MD5withRSA, and encrypts or decrypts
 * data of any length by splitting it into RSA blocks. Keys come either as Key objects or as hex
 * strings, X.509 encoded for public keys and PKCS#8 for private keys; the hex-string methods parse
 * the key and then hand off to the Key-based encrypt or decrypt. generator stores the key objects
 * in a map under fixed names that getPublicKey and getPrivateKey read back as hex. Failures are
 * rethrown as RuntimeException, except in verify, which reports them as false.
 */
package com.brasavo.framework;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA加密工具
 */

public class RsaUtil {

	private static final String KEY_RSA = "RSA";
	private static final String KEY_RSA_SIGNATURE = "MD5withRSA";
	/**
	 * Map keys shared by generator, getPublicKey and getPrivateKey.
	 */
	private static final String KEY_RSA_PUBLICKEY = "RSAPublicKey";
	private static final String KEY_RSA_PRIVATEKEY = "RSAPrivateKey";

	public static Map<String, Object> generator() {
		Map<String, Object> map = null;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_RSA);
			// With 2048 bits each ciphertext block is 256 bytes and each plaintext block in
			// encrypt at most 245 bytes.
			generator.initialize(2048);
			KeyPair keyPair = generator.generateKeyPair();
			RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
			RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
			map = new HashMap<String, Object>();
			map.put(KEY_RSA_PUBLICKEY, publicKey);
			map.put(KEY_RSA_PRIVATEKEY, privateKey);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return map;
	}

	public static String sign(byte[] data, PrivateKey key) {
		try {
			Signature signature = Signature.getInstance(KEY_RSA_SIGNATURE);
			signature.initSign(key);
			signature.update(data);
			// The signature is returned hex-encoded; with a 2048-bit key its 256 bytes become 512
			// hex characters.
			return bytesToHex(signature.sign());
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static String sign(byte[] data, String privateKey) {
		try {
			// The hex string must decode to PKCS#8 DER bytes of an RSA private key.
			byte[] bytes = hexToBytes(privateKey);
			PKCS8EncodedKeySpec pkcs = new PKCS8EncodedKeySpec(bytes);
			KeyFactory factory = KeyFactory.getInstance(KEY_RSA);
			PrivateKey key = factory.generatePrivate(pkcs);
			Signature signature = Signature.getInstance(KEY_RSA_SIGNATURE);
			signature.initSign(key);
			signature.update(data);
			return bytesToHex(signature.sign());
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static boolean verify(byte[] data, PublicKey key, String sign) {
		boolean flag = false;
		try {
			Signature signature = Signature.getInstance(KEY_RSA_SIGNATURE);
			signature.initVerify(key);
			signature.update(data);
			flag = signature.verify(hexToBytes(sign));
		} catch (Exception e) {
			// Any failure, such as a bad key or a malformed hex signature, counts as a failed
			// check rather than an exception.
			return false;
		}
		return flag;
	}

	public static boolean verify(byte[] data, String publicKey, String sign) {
		boolean flag = false;
		try {
			byte[] bytes = hexToBytes(publicKey);
			// The hex string must decode to X.509 DER bytes of an RSA public key; if parsing or
			// checking throws, flag stays false.
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
			KeyFactory factory = KeyFactory.getInstance(KEY_RSA);
			PublicKey key = factory.generatePublic(keySpec);
			Signature signature = Signature.getInstance(KEY_RSA_SIGNATURE);
			signature.initVerify(key);
			signature.update(data);
			flag = signature.verify(hexToBytes(sign));
		} catch (Exception e) {

		}
		return flag;
	}

	public static byte[] decryptByPrivateKeyToBytes(byte[] data, String hexPrivateKey) {
		return decryptByPrivateKeyToBytes(data, 0, data.length, hexPrivateKey);
	}

	public static byte[] decryptByPrivateKeyToBytes(byte[] data, int offset, int len, String hexPrivateKey) {

		PrivateKey privateKey;
		try {
			byte[] bytes = hexToBytes(hexPrivateKey);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
			KeyFactory factory = KeyFactory.getInstance(KEY_RSA);
			privateKey = factory.generatePrivate(keySpec);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		// Parsing errors are wrapped above; cipher errors come from decryptToBytes.
		return decryptToBytes(data, offset, len, privateKey);
	}

	public static ByteBuffer decryptByPrivateKey(byte[] data, String hexPrivateKey) {
		return decryptByPrivateKey(data, 0, data.length, hexPrivateKey);
	}

	public static ByteBuffer decryptByPrivateKey(byte[] data, int offset, int len, String hexPrivateKey) {
		PrivateKey privateKey;
		try {
			byte[] bytes = hexToBytes(hexPrivateKey);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
			KeyFactory factory = KeyFactory.getInstance(KEY_RSA);
			privateKey = factory.generatePrivate(keySpec);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return decrypt(data, offset, len, privateKey);
	}

	public static ByteBuffer decrypt(byte[] data, Key key) {
		return decrypt(data, 0, data.length, key);
	}

	public static byte[] decryptToBytes(byte[] data, Key key) {
		return decryptToBytes(data, 0, data.length, key);
	}

	public static byte[] decryptToBytes(byte[] data, int offset, int len, Key key) {
		ByteBuffer buf = decrypt(data, offset, len, key);
		// Copies exactly the bytes between position and limit, which decrypt sets to the real
		// plaintext length.
		byte[] bytes = new byte[buf.limit() - buf.position()];
		buf.get(bytes);
		return bytes;
	}

	public static ByteBuffer decrypt(byte[] data, int offset, int len, Key key) {
		// One block is the key's modulus length, e.g. 256 bytes for a 2048-bit key.
		int blockSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		// Ciphertext must be whole blocks: with 256-byte blocks, 512 bytes is 2 blocks while 300
		// bytes throws.
		if (len % blockSize != 0) {
			throw new RuntimeException("Illegal data length! " + len);
		}
		try {
			Cipher cipher = Cipher.getInstance(KEY_RSA);
			cipher.init(Cipher.DECRYPT_MODE, key);
			int numOfBlocks = len / blockSize;
			int outputOffset = 0;
			// Sized for a full block of output per input block; padding removal makes each real
			// plaintext block shorter, so outputOffset tracks the true length.
			byte[] output = new byte[blockSize * numOfBlocks];
			for (int i = 0; i < numOfBlocks; i++) {
				// Each block is a separate doFinal call, which also resets the cipher for the next
				// block.
				int written = cipher.doFinal(data, offset, blockSize, output, outputOffset);
				offset += blockSize;
				outputOffset += written;
			}
			// The buffer's limit ends at the last written byte, so readers see only plaintext.
			return ByteBuffer.wrap(output, 0, outputOffset);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static byte[] decryptByPublicKeyToBytes(byte[] data, String hexPublicKey) {
		return decryptByPublicKeyToBytes(data, 0, data.length, hexPublicKey);
	}

	public static byte[] decryptByPublicKeyToBytes(byte[] data, int offset, int len, String hexPublicKey) {
		ByteBuffer buf = decryptByPublicKey(data, offset, len, hexPublicKey);
		byte[] bytes = new byte[buf.limit() - buf.position()];
		buf.get(bytes);
		return bytes;
	}

	/**
	 * Parses a hex X.509 public key, then decrypts with it; parse failures are wrapped as
	 * RuntimeException.
	 */
	public static ByteBuffer decryptByPublicKey(byte[] data, int offset, int len, String hexPublicKey) {
		PublicKey publicKey;
		try {
			byte[] bytes = hexToBytes(hexPublicKey);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
			KeyFactory factory = KeyFactory.getInstance(KEY_RSA);
			publicKey = factory.generatePublic(keySpec);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return decrypt(data, offset, len, publicKey);
	}

	public static ByteBuffer decryptByPublicKey(byte[] data, String hexPublicKey) {
		return decryptByPublicKey(data, 0, data.length, hexPublicKey);
	}

	public static byte[] encrypt(byte[] input, int inputOffset, int inputLen, Key key) {
		byte[] outBytes;
		try {
			Cipher cipher = Cipher.getInstance(KEY_RSA);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS#1 padding takes 11 bytes of each block.
			int blockSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8 - 11;
			// Ciphertext size per block, 256 bytes for a 2048-bit key, used to size the output.
			int outputSize = cipher.getOutputSize(blockSize);
			int lengthOfLastPart = inputLen % blockSize;
			int numOfFullBlocks = inputLen / blockSize;
			// Example: 500 bytes with 245-byte blocks gives 2 full blocks and 10 bytes left, so 3
			// blocks and a 768-byte result; empty input gives 0 blocks and an empty array.
			int numOfBlocks = lengthOfLastPart == 0 ? numOfFullBlocks : numOfFullBlocks + 1;
			outBytes = new byte[outputSize * numOfBlocks];
			int outputOffset = 0;
			int written;
			if (numOfFullBlocks > 0) {
				for (int i = 0; i < numOfFullBlocks; i++) {
					written = cipher.doFinal(input, inputOffset, blockSize, outBytes, outputOffset);
					inputOffset += blockSize;
					outputOffset += written;
				}
			}
			if (lengthOfLastPart > 0) {
				// The shorter tail is encrypted last; its ciphertext is still one full block, so
				// decrypt can split the result at modulus-length boundaries.
				outputOffset += cipher.doFinal(input, inputOffset, lengthOfLastPart, outBytes, outputOffset);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return outBytes;
	}

	public static byte[] encrypt(byte[] input, Key key) {
		return encrypt(input, 0, input.length, key);
	}

	public static byte[] encryptByPrivateKey(byte[] data, String hexPrivateKey) {
		return encryptByPrivateKey(data, 0, data.length, hexPrivateKey);
	}

	/**
	 * Parses a hex PKCS#8 private key and encrypts with it through the same block-wise encrypt.
	 */
	public static byte[] encryptByPrivateKey(byte[] data, int offset, int len, String hexPrivateKey) {
		PrivateKey privateKey;
		try {
			byte[] bytes = hexToBytes(hexPrivateKey);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
			KeyFactory factory = KeyFactory.getInstance(KEY_RSA);
			privateKey = factory.generatePrivate(keySpec);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return encrypt(data, offset, len, privateKey);
	}

	public static byte[] encryptByPublicKey(byte[] data, String hexPublicKey) {
		return encryptByPublicKey(data, 0, data.length, hexPublicKey);
	}

	public static byte[] encryptByPublicKey(byte[] data, int offset, int len, String hexPublicKey) {
		PublicKey publicKey;
		try {
			byte[] bytes = hexToBytes(hexPublicKey);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
			KeyFactory factory = KeyFactory.getInstance(KEY_RSA);
			publicKey = factory.generatePublic(keySpec);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return encrypt(data, offset, len, publicKey);
	}

	public static String getPublicKey(Map<String, Object> map) {
		try {
			// Expects a map from generator; a missing entry makes getEncoded throw, which is
			// rethrown.
			Key key = (Key) map.get(KEY_RSA_PUBLICKEY);
			return bytesToHex(key.getEncoded());
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static String getPrivateKey(Map<String, Object> map) {
		try {
			Key key = (Key) map.get(KEY_RSA_PRIVATEKEY);
			return bytesToHex(key.getEncoded());
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Hex conversion for keys and signatures is delegated to BytesTool in both directions.
	 */
	private static byte[] hexToBytes(String hex) throws Exception {
		return BytesTool.hexStringToByteArray(hex);
	}

	private static String bytesToHex(byte[] data) {
		return BytesTool.byteArrayToHexString(data);
	}

}
