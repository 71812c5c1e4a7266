/*
 * Wraps one session key so a pooled entry can be found by value: two wrappers are equal exactly
 * when their wrapped keys are equal, both null included.
 */
package com.brasavo.framework.p2p;

import java.util.Objects;

/**
 * 已接受但尚未使用的会话在超时对象池中的键。
 */
public class P2pAcceptUseKey {

	private final P2pSessionId sessionId;

	public P2pAcceptUseKey(P2pSessionId sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(sessionId);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof P2pAcceptUseKey && Objects.equals(sessionId, ((P2pAcceptUseKey) obj).sessionId);
	}

}
