/*
 * Bundles the services shared by P2P code, such as session management, thread pool, clock,
 * connectors and cloud crypto, and is reached through P2pContextUtil.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.CommonCrypto;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.ServiceActionManager;

import java.util.concurrent.ExecutorService;

import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 提供P2P服务所必须的公用服务
 */
public interface P2pContext {
	
	public P2pConnSessionManager getP2pConnSessionManager();
	
	public LocalHost getLocalHost();
	
	public TimeoutObjectPool getTimeoutObjectPool();
	
	public ExecutorService getWorkThreadPool();
	
	public long currentTimeMillis();
	
	public P2PUDPConnectionFactory getP2PUDPConnectionFactory();
	
	/**
	 * Used by P2pActionCrypto for cloud traffic in both directions.
	 */
	public CommonCrypto getCloudConnectTransferCrypto();
	
	public ServiceActionManager getP2pServiceActionManager();
	
	public NioSocketConnector getNioSocketConnector();
	
}
