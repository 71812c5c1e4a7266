package com.brasavo.framework;

/**
 * 上下文共享的密钥管理。
 */
public interface KeyManager {

}
