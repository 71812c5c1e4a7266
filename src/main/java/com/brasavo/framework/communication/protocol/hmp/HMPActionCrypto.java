package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.ProtocolContext;

import java.nio.ByteBuffer;

/**
 * Encrypts per action: the action name and protocol context let an implementation pick keys or
 * skip encryption for each action. The action name itself is never passed through this interface.
 */
public interface HMPActionCrypto {
    /**
     * @param dataBuf encrypt buffer
     * @param action  action name
     * @return decrypt buffer
     * @throws Exception
     */
    ByteBuffer decrypt(ByteBuffer dataBuf, String action,ProtocolContext ctx) throws Exception;


    /**
     * @param srcData
     * @param action    action name
     * @param ctx     协议上下文
     * @return
     * @throws Exception
     */
    ByteBuffer encrypt(ByteBuffer srcData, String action,ProtocolContext ctx) throws Exception;
}
