/*
 * Contract for a UDP endpoint that binds receive ports from UDPConfig objects and returns the
 * CommunicationHandle serving each bound port. Its lifecycle is start, stop and shutdown, and
 * isShutdown reports the last.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.communication.CommunicationHandle;

import java.io.IOException;
import java.util.Collection;

/**
 * UDP端点，用于接收请求报文和通信处理链的路由
 *
 */
public interface UDPEndpoint {
    
    public void start() throws IOException;
    
    public void stop() throws IOException;
    
    public void shutdown() throws IOException;
    
    public boolean isShutdown();
    
    /**
     * 绑定端点的接收端口，并启动报文监听
     */
    public void bind(UDPConfig config) throws IOException;
    
    /**
     * 通过已绑定的端口号获取对应的通信单元事实
     * @param acceptport
     * @return
     */
    public CommunicationHandle getCommunicationHandle(int acceptport);
    
    /**
     * 是否允许重复绑定
     * 
     * @return
     */
    public boolean getReuseAddress();
    
    /**
     * 销毁端点的接收端口
     * @param port
     */
    public void unbind(int port) throws IOException;
    
    /**
     * Returns every config that is currently bound.
     */
    Collection<UDPConfig> getAllUDPConfigs();
    
    /**
     * Finds a bound config by its accept name rather than its port.
     */
    UDPConfig getUDPConfig(String acceptName);
    
}
