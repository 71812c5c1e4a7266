/*
 * Defines the contract for one peer-to-peer connection. It covers the connection's identity, both
 * end addresses, signing keys, the crypto for outgoing data, connection state, an optional cloud
 * relay with a token, free-form attributes, close listeners and two activity timestamps.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.communication.protocol.CryptoFactory;

import java.net.SocketAddress;
import java.util.Collection;
import java.util.Enumeration;

public interface P2pConnSession {
	
	/**
	 * 主动连接方
	 */
	public final static int CLIENT_TYPE_CONN = 0;
	/**
	 * 被动接受方
	 */
	public final static int CLIENT_TYPE_ACCEPT = 1;
	
	/**
	 * 主动关闭
	 */
	public final static int CLOSE_REASON_LOCAL = 0;
	/**
	 * 被动关闭
	 */
	public final static int CLOSE_REASON_REMOTE = 1;
	
	/**
	 * Values for getTransportType, separating the UDP peer path from plain TCP.
	 */
	public final static int TRANSPORT_P2P_UDP = 0;
	public final static int TRANSPORT_TCP = 1;
	

	public int getTransportType();
	
	/**
	 * Meant to be compared with CLIENT_TYPE_CONN and CLIENT_TYPE_ACCEPT.
	 */
	public int getClientType();
	
	public String getSessionId();
	
	public String getRemotePeerId();
	public String getRemotePeerName();
	public String getLocalPeerId();
	public String getLocalPeerName();
	
	public SocketAddress getRemoteAddress();
	public SocketAddress getLocalAddress();
	public String getRemoteSignKey();
	
	/**
	 * P2pActionCrypto uses this to encrypt outgoing non-handshake actions sent to this session's
	 * remote side.
	 */
	public CryptoFactory getRemoteTransferCrypto();
	
	public boolean isConnected();
	
	public boolean isClosed();
	
	/**
	 * 云端代理
	 * @return
	 * @see {@link P2pConnSession#getCloudProxySocketAddress()}
	 */
	public boolean isUseCloudProxy();
	
	/**
	 * 云端代理地址
	 * @return
	 */
	public SocketAddress getCloudProxySocketAddress();
	
	public byte[] getProxyToken();
	public void setProxyToken(byte[] token);
	
	public void setCloudProxySocketAddress(SocketAddress cloudProxySocketAddress);
	public void setUseCloudProxy(boolean isUseCloudProxy);
	
	public void close();
	
	/**
	 * closeReason takes the CLOSE_REASON_* constants, matching what close listeners receive.
	 */
	public void close(int closeReason);
	
	public void setAttribute(String key,Object value);
	
	public <T> T getAttribute(String key);
	
	public Object removeAttribute(String key);
	
	public Enumeration<String> getAttributeNames();
	
	public void addP2pConnSessionCloseListener(P2pConnSessionCloseListener listener);
	public void removeP2pConnSessionCloseListener(P2pConnSessionCloseListener listener);
	public Collection<P2pConnSessionCloseListener> getP2pConnSessionCloseListeners();
	
	/**
	 * Activity time is tracked separately from the socket-ack time below, so each one can age on
	 * its own.
	 */
	public void updateActiveMills();
	public long getActiveMills();
	
	/**
	 * 最后确认的时间
	 * @return
	 */
	public long getLastSocketAckMills();
	
	/**
	 * 更新最后确认的时间
	 * @param ts
	 */
	public void updateLastSocketAckMills(long ts);
	
	public String getLocalSignKey();

}
