/*
 * Provides a CryptoFactory that hands back the very buffer it is given from both encrypt and
 * decrypt; one shared instance is created eagerly, and because the constructor is private,
 * getInstance is the only way to get it.
 */
package com.brasavo.framework.communication.protocol;

import java.nio.ByteBuffer;

/**
 * 明文的加密解密工厂类，执行时候不进行任何数据加密处理。
 * 
 * 
 */
public class PlainCryptoFactory implements CryptoFactory {
    private static final PlainCryptoFactory instance = new PlainCryptoFactory();

    public static PlainCryptoFactory getInstance() {
        return instance;
    }

    private PlainCryptoFactory() {
    }

    @Override
    public ByteBuffer decrypt(ByteBuffer encryptBuffer) throws Exception {
        return encryptBuffer;
    }

    @Override
    public ByteBuffer encrypt(ByteBuffer dataBuf) throws Exception {
        return dataBuf;
    }

}
