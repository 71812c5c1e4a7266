/*
 * A RemoteConnection over UDP that pairs a shared local CommunicationHandle with one remote
 * address, so no socket is opened per connection. createRequest builds a new HMPSender on that
 * handle aimed at the remote address, the local address comes from the handle, and isConnected
 * reports only whether the handle is started, not any state of the peer.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.hmp.HMPSender;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * UDP远程连接
 *
 */
public class UDPRemoteConnection implements RemoteConnection {
	
	protected CommunicationHandle communicationHandle;
	protected SocketAddress remoteAddress;
	
	public UDPRemoteConnection(CommunicationHandle communicationHandle, SocketAddress remoteAddress) {
		this.communicationHandle = communicationHandle;
		this.remoteAddress = remoteAddress;
	}

	/**
	 * Each call returns a fresh sender, so concurrent requests do not share sender state.
	 */
	public RequestSender createRequest() throws IOException {
		HMPSender sender = new HMPSender(communicationHandle);
		sender.setRemoteAddress(remoteAddress);
		return sender;
	}
	
	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}
	
	public SocketAddress getLocalAddress() {
		return communicationHandle.getLocalAddress();
	}

	public boolean isConnected() {
		return communicationHandle.isStart();
	}

}
