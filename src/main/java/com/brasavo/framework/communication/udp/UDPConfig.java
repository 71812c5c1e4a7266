package com.brasavo.framework.communication.udp;

import com.brasavo.framework.communication.ProtocolHandlerChain;

/**
 * 该接口声明了UDP配置的基本属性，该对象既包含端口配置，还包含处理链配置
 *
 */
public interface UDPConfig {
    
    /**
     * get the accept name
     * @return
     */
    String getAcceptName();
    
    /**
     * get the accept port number
     * @return
     */
    int getAcceptPort();
    
    /**
     * create protocol handler chain
     * @param endpoint
     * @return
     */
    ProtocolHandlerChain createProtocolHandlerChain(UDPEndpoint endpoint);
    
    /**
     * get resend times
     * @return
     */
    int getReSendTimes();
    
    /**
     * get wait ack time out
     * @return
     */
    int getACKTimeoutMills();
    
    
}
