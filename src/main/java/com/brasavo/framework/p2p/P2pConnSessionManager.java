/*
 * Registry of live P2P sessions, which can be looked up by peer identity or by address, session id
 * and local port. It also manages creation and close listeners, provides a connection-check job,
 * closes all sessions at once, and records ack times per remote address.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.JobTask;

import java.net.SocketAddress;
import java.util.Collection;
import java.util.Set;

public interface P2pConnSessionManager {
	
	/**
	 * 获取某个peerId:peerName的连接集合
	 * 
	 * @param peerId
	 * @param peerName
	 * @return
	 */
	public Collection<P2pConnSession> getP2pConnSessions(String peerId,String peerName);
	
	/**
	 * 获取所有对端的集合
	 * @return
	 */
	public Set<PeerHost> getAllPeerHosts();
	
	/**
	 * P2pActionCrypto passes the send target, session id and local port here and treats null as a
	 * closed or missing session.
	 */
	public P2pConnSession getP2pSession(SocketAddress address,String sessionId,int localPort);
	
	public void addP2pSession(P2pConnSession s);
	
	public Collection<P2pConnSession> getAllP2pConnSessions();
	
	public void addP2pConnSessionListener(P2pConnSessionListener l);
	
	public void removeP2pConnSessionListener(P2pConnSessionListener l);

	public Collection<P2pConnSessionListener> getP2pConnSessionListeners();
	
	/**
	 * 返回检查连接的任务
	 */
	public JobTask getCheckConnectJob();
	
	/**
	 * 关闭所有会话
	 */
	public void closeAllSession();
	
	/**
	 * 更新目标端地址的p2p确认时间
	 * 
	 * @param remoteAddress  远程地址
	 * @param localPort      本地端口
	 * @param sendOrRecv     true：发送通道返回正常   false：接收通道返回正常
	 */
	public void setP2pAckTime(SocketAddress remoteAddress,int localPort,boolean sendOrRecv);
}
