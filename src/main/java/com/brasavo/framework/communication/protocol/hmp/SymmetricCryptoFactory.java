/*
 * Adapts SymmetricCrypto to the CryptoFactory contract, building a new SymmetricCrypto on each
 * call from the key the getter currently returns.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.SymmetricCrypto;
import com.brasavo.framework.communication.SymmetricKeyGetter;
import com.brasavo.framework.communication.protocol.CryptoFactory;

import java.nio.ByteBuffer;

/**
 * 对称加密工厂，每次使用密钥获取者当前的密钥。
 */
public class SymmetricCryptoFactory implements CryptoFactory {

	private final SymmetricKeyGetter keyGetter;

	public SymmetricCryptoFactory(SymmetricKeyGetter keyGetter) {
		this.keyGetter = keyGetter;
	}

	@Override
	public ByteBuffer decrypt(ByteBuffer encryptBuffer) throws Exception {
		// Because the key is fetched on every call, a key change made through the getter applies
		// to the next packet without rebuilding this factory.
		return new SymmetricCrypto(keyGetter.getKey()).decrypt(encryptBuffer);
	}

	@Override
	public ByteBuffer encrypt(ByteBuffer dataBuf) throws Exception {
		return new SymmetricCrypto(keyGetter.getKey()).encrypt(dataBuf);
	}

}
