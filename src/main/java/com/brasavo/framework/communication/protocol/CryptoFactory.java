/*
 * Two buffer transforms: one encrypts outgoing data and the other decrypts incoming data.
 */
package com.brasavo.framework.communication.protocol;

import java.nio.ByteBuffer;

/**
 * 加密解密工厂。
 */
public interface CryptoFactory {

	ByteBuffer decrypt(ByteBuffer encryptBuffer) throws Exception;

	ByteBuffer encrypt(ByteBuffer dataBuf) throws Exception;

}
