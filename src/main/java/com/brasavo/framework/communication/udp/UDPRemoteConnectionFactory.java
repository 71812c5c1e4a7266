/*
 * Creates UDPRemoteConnections that reuse the handle bound to one fixed local port. The handle is
 * looked up on each call, so a port bound after construction works and an unbind makes later calls
 * fail.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.protocol.ConnectionFactory;
import com.brasavo.framework.communication.protocol.RemoteConnection;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * UDP远程连接工厂
 *
 */
public class UDPRemoteConnectionFactory implements ConnectionFactory {

	private UDPEndpoint udpEndpoint;
	private int port;
	
	/**
	 * 构造方法
	 * @param port 本地绑定端口
	 * @param udpEndpoint
	 */
	public UDPRemoteConnectionFactory(int port, UDPEndpoint udpEndpoint) {
		this.port = port;
		this.udpEndpoint = udpEndpoint;
	}

	public RemoteConnection createConnection(SocketAddress remoteAddress) throws IOException {
		
		if (remoteAddress == null) {
			throw new IOException("dest Address is null!");
		}
		// A null handle means the port is not bound at the time of the call, which raises
		// IOException.
		CommunicationHandle communicationHandle = udpEndpoint.getCommunicationHandle(port);
		if (communicationHandle == null) {
			throw new IOException("not accept port:"+port+" yet!");
		}
		return new UDPRemoteConnection(communicationHandle, remoteAddress);
	}

}
