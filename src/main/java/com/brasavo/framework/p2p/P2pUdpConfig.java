/*
 * Holds the listening name and port, retry count, ack timeout, action crypto, action manager and
 * wait-key prefix for a P2P UDP endpoint. It also builds the read/write handler chain that uses
 * them. Retry count and timeout start at 4 and 1000 ms, and their setters accept only positive
 * values.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.communication.ProtocolHandlerChain;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPActionCrypto;
import com.brasavo.framework.communication.udp.UDPConfig;
import com.brasavo.framework.communication.udp.UDPEndpoint;
import com.brasavo.framework.communication.udp.UDPResponseSenderFactory;

public class P2pUdpConfig implements UDPConfig {

    // 监听端口
    protected int port;
    // 端口绑定接口名称
    protected String acceptName;

    // action Crypto处理
    protected HMPActionCrypto actionCrypto;
    // 服务动作管理器
    protected ServiceActionManager manager;
    // 重发次数
    protected int reSendTimes = 4;
    // 等待确认的超时时间，单位毫秒
    protected int waitAckTimeMills = 1000;
    // 等待key的前缀
    protected String waitKeyprex;

    /**
     * Values are stored as given, with no checks. Retry count and ack timeout keep their defaults
     * until the setters change them.
     */
    public P2pUdpConfig(String acceptName, int acceptPort, ServiceActionManager actionManager,
            HMPActionCrypto crypto, String waitKeyprex) {
        this.acceptName = acceptName;
        this.port = acceptPort;
        this.manager = actionManager;
        this.actionCrypto = crypto;
        this.waitKeyprex = waitKeyprex;
    }

    /* (non-Javadoc)
     * @see com.brasavo.framework.communication.udp.UDPConfig#createProtocolHandlerChain(com.brasavo.framework.communication.udp.UDPEndpoint)
     */
    @Override
    public ProtocolHandlerChain createProtocolHandlerChain(UDPEndpoint udpEndpoint) {
        // Handlers are appended in this order: action handler, frame handler, cloud proxy handler,
        // and finally the root writer. Each call builds a fresh chain and fresh handler instances.
        ReadWriteProtocolHandlerChain rwchain = new ReadWriteProtocolHandlerChain();
        // The response sender factory is built from this config's listening port and the endpoint
        // passed in.
        UDPResponseSenderFactory resFactory = new UDPResponseSenderFactory(port, udpEndpoint);
        rwchain.appendNextProtocolHandler(new P2pUdpActionProtocolHandler(resFactory, manager, actionCrypto, waitKeyprex));
        rwchain.appendNextProtocolHandler(new P2pUDPP2pFrameProtocolHandler(528));
        rwchain.appendNextProtocolHandler(new P2pUdpCloudProxyProtocolHandler());
        rwchain.appendNextProtocolHandler(new RootWriteProtocolHandler());
        return rwchain;
    }

    /* (non-Javadoc)
     * @see com.brasavo.framework.communication.udp.UDPConfig#getReSendTimes()
     */
    @Override
    public int getReSendTimes() {
        return reSendTimes;
    }

    /* (non-Javadoc)
     * @see com.brasavo.framework.communication.udp.UDPConfig#getACKTimeoutMills()
     */
    @Override
    public int getACKTimeoutMills() {
        return waitAckTimeMills;
    }

    public void setResendTimes(int reSendTimes) {
        // Zero or negative counts are ignored, so the previous value (default 4) stays.
        if (reSendTimes > 0) {
            this.reSendTimes = reSendTimes;
        }
    }

    public void setWaitAckTimeMills(int waitAckTimeMills) {
        // Zero or negative timeouts are ignored, keeping the previous value (default 1000 ms).
        if (waitAckTimeMills > 0) {
            this.waitAckTimeMills = waitAckTimeMills;
        }
    }

    /**
     * @return the actionCrypto
     */
    public HMPActionCrypto getActionCrypto() {
        return actionCrypto;
    }

    /**
     * @param actionCrypto the actionCrypto to set
     */
    public void setActionCrypto(HMPActionCrypto actionCrypto) {
        this.actionCrypto = actionCrypto;
    }

    /**
     * @return the waitKeyprex
     */
    public String getWaitKeyprex() {
        return waitKeyprex;
    }

    /**
     * @param waitKeyprex the waitKeyprex to set
     */
    public void setWaitKeyprex(String waitKeyprex) {
        this.waitKeyprex = waitKeyprex;
    }

    @Override
    public String getAcceptName() {
        return acceptName;
    }

    @Override
    public int getAcceptPort() {
        return port;
    }
}
