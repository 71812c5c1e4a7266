/*
 * Supplies the symmetric key used to encrypt and decrypt data.
 */
package com.brasavo.framework.communication;

import java.security.Key;

/**
 * 对称密钥获取接口
 */
public interface SymmetricKeyGetter {

	Key getKey();

}
