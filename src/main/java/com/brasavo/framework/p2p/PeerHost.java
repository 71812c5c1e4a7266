/*
 * Immutable value key that pairs a peer id with a peer name. Both fields drive hashCode and
 * equals, so a host with the same id but another name is a different key.
 */
package com.brasavo.framework.p2p;

import java.util.Objects;

/**
 * 远程主机标识（ID和名称），作为映射的键。
 */
public class PeerHost {

	private final String peerId;

	private final String peerName;

	public PeerHost(String peerId, String peerName) {
		this.peerId = peerId;
		this.peerName = peerName;
	}

	@Override
	public int hashCode() {
		return Objects.hash(peerId, peerName);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PeerHost)) {
			return false;
		}
		PeerHost other = (PeerHost) obj;
		return Objects.equals(peerId, other.peerId) && Objects.equals(peerName, other.peerName);
	}

}
