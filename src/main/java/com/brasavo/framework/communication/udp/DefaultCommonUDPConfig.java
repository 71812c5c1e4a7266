/*
 * Supplies the settings a UDP endpoint is built from: accept name and port, resend count and ACK
 * timeout, an optional group address to join, and a factory for the protocol handler chain. The
 * constructor fills in a derived name and a built-in key when none is given.
 * createProtocolHandlerChain then wires the stored manager, key and wait-key prefix into a new
 * three-stage chain, with encryption handled by the application handler. The resend and timeout
 * fields start at defaults and change only through setters that ignore non-positive values.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.communication.ProtocolHandlerChain;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPAppXProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.SymmetricCryptoFactory;

import java.io.ByteArrayInputStream;
import java.security.Key;

public class DefaultCommonUDPConfig implements CommonUDPConfig {
    private String acceptName;
    private int port;
    private ServiceActionManager manager;
    private Key key;

    /**
     * Defaults used until a setter is given a positive value: two resends and a one-second wait
     * for an acknowledgement.
     */
    private int reSendTimes = 2;
    private int waitAckTimeMills = 1000;

    /**
     * Both may stay null: waitKeyPrefix is passed unchanged to the application handler, and
     * joinGroupAddress is null until setJoinGroupAddress runs. They are protected so subclasses
     * can set them directly.
     */
    protected String waitKeyPrefix;
    protected String joinGroupAddress;

    /**
     * Relies on the null handling of the full constructor, so it gets the derived accept name, the
     * built-in key and a null wait-key prefix.
     */
    public DefaultCommonUDPConfig(int port, ServiceActionManager manager) {
        this(null, port, manager, null, null);
    }

    /**
     * A null acceptName becomes "accept_" plus the port, so port 9000 gives "accept_9000". A null
     * key is replaced by createUDPKey, and a failure there surfaces here as an unchecked
     * exception.
     */
    public DefaultCommonUDPConfig(String acceptName, int port, ServiceActionManager manager, Key key, String waitKeyPrefix) {
        if (acceptName == null) {
            acceptName = "accept_" + port;
        }
        this.acceptName = acceptName;
        this.port = port;
        this.manager = manager;
        if (key == null) {
            key = createUDPKey();
        }
        this.key = key;
        this.waitKeyPrefix = waitKeyPrefix;
    }

    @Override
    public String getAcceptName() {
        return acceptName;
    }

    @Override
    public int getAcceptPort() {
        return port;
    }

    @Override
    public ProtocolHandlerChain createProtocolHandlerChain(UDPEndpoint udpEndpoint) {
        ReadWriteProtocolHandlerChain rwchain = new ReadWriteProtocolHandlerChain();
        UDPResponseSenderFactory resFactory = new UDPResponseSenderFactory(port, udpEndpoint);

        rwchain.appendNextProtocolHandler(new HMPAppXProtocolHandler(resFactory, manager,
                waitKeyPrefix, new SymmetricCryptoFactory(new UDPKeyGetter(key))));
        rwchain.appendNextProtocolHandler(new UDPFrameXProtocolHandler(1004));
        rwchain.appendNextProtocolHandler(new RootWriteProtocolHandler());
        return rwchain;
    }

    /**
     * Reads a key from the embedded serialized bytes through CryptoUtil and wraps any failure in a
     * RuntimeException.
     */
    private static Key createUDPKey() {
        try {
            // serialized javax.crypto.spec.SecretKeySpec (AES); the trailing 16 bytes are the key placeholder
            byte[] keyBytes = new byte[] {
                    (byte)0xac, (byte)0xed, 0x00, 0x05, 0x73, 0x72,
                    0x00, 0x1f, 0x6a, 0x61, 0x76, 0x61, 0x78, 0x2e,
                    0x63, 0x72, 0x79, 0x70, 0x74, 0x6f, 0x2e, 0x73,
                    0x70, 0x65, 0x63, 0x2e, 0x53, 0x65, 0x63, 0x72,
                    0x65, 0x74, 0x4b, 0x65, 0x79, 0x53, 0x70, 0x65,
                    0x63, 0x5b, 0x47, 0x0b, 0x66, (byte)0xe2, 0x30, 0x61,
                    0x4d, 0x02, 0x00, 0x02, 0x4c, 0x00, 0x09, 0x61,
                    0x6c, 0x67, 0x6f, 0x72, 0x69, 0x74, 0x68, 0x6d,
                    0x74, 0x00, 0x12, 0x4c, 0x6a, 0x61, 0x76, 0x61,
                    0x2f, 0x6c, 0x61, 0x6e, 0x67, 0x2f, 0x53, 0x74,
                    0x72, 0x69, 0x6e, 0x67, 0x3b, 0x5b, 0x00, 0x03,
                    0x6b, 0x65, 0x79, 0x74, 0x00, 0x02, 0x5b, 0x42,
                    0x78, 0x70, 0x74, 0x00, 0x03, 0x41, 0x45, 0x53,
                    0x75, 0x72, 0x00, 0x02, 0x5b, 0x42, (byte)0xac, (byte)0xf3, 0x17,
                    (byte)0xf8, 0x06, 0x08, 0x54, (byte)0xe0, 0x02, 0x00,
                    0x00, 0x78, 0x70, 0x00, 0x00, 0x00,
                    0x10,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
            };
            ByteArrayInputStream keyIn = new ByteArrayInputStream(keyBytes);
            return CryptoUtil.readKeyFromInputStream(keyIn);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public int getReSendTimes() {
        return reSendTimes;
    }

    @Override
    public int getACKTimeoutMills() {
        return waitAckTimeMills;
    }

    @Override
    public String getJoinGroupAddress() {
        return joinGroupAddress;
    }

    public void setJoinGroupAddress(String joinGroupAddress) {
        this.joinGroupAddress = joinGroupAddress;
    }

    /**
     * Ignores zero and negative values, so setResendTimes(0) leaves the count at its current
     * value, which is 2 by default.
     */
    public void setResendTimes(int reSendTimes) {
        if (reSendTimes > 0) {
            this.reSendTimes = reSendTimes;
        }
    }

    /**
     * Follows the same rule as setResendTimes: a non-positive timeout leaves the previous value in
     * place.
     */
    public void setWaitAckTimeMills(int waitAckTimeMills) {
        if (waitAckTimeMills > 0) {
            this.waitAckTimeMills = waitAckTimeMills;
        }
    }
}
