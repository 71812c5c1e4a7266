/*
 * Value key for one session, made of the remote address, the session id text and the local port.
 * All three fields feed both hashCode and equals, so two instances match only when every field
 * matches.
 */
package com.brasavo.framework.p2p;

import java.net.InetSocketAddress;
import java.util.Objects;

/**
 * P2P会话的键：远程地址、会话ID和本地端口。
 */
public class P2pSessionId {

	private final InetSocketAddress remoteAddress;

	private final String sessionId;

	private final int localPort;

	public P2pSessionId(InetSocketAddress remoteAddress, String sessionId, int localPort) {
		this.remoteAddress = remoteAddress;
		this.sessionId = sessionId;
		this.localPort = localPort;
	}

	@Override
	public int hashCode() {
		return Objects.hash(remoteAddress, sessionId, localPort);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof P2pSessionId)) {
			return false;
		}
		P2pSessionId other = (P2pSessionId) obj;
		// The int port is compared first. Null address or id fields match only null.
		return localPort == other.localPort && Objects.equals(remoteAddress, other.remoteAddress)
				&& Objects.equals(sessionId, other.sessionId);
	}

}
