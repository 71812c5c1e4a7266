/*
 * Value key built from the source id and name, the destination id and name, and a connection id.
 * All five fields drive hashCode and equals, so swapping source and destination gives a different
 * key.
 */
package com.brasavo.framework.p2p;

import java.util.Objects;

/**
 * 等待反向连接的键：源主机、目标主机和连接ID。
 */
public class WaitReverseConnectSessionKey {

	private final String srcAppid;

	private final String srcAppName;

	private final String destAppid;

	private final String destAppName;

	private final String connectId;

	public WaitReverseConnectSessionKey(String srcAppid, String srcAppName, String destAppid, String destAppName,
			String connectId) {
		this.srcAppid = srcAppid;
		this.srcAppName = srcAppName;
		this.destAppid = destAppid;
		this.destAppName = destAppName;
		this.connectId = connectId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(srcAppid, srcAppName, destAppid, destAppName, connectId);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WaitReverseConnectSessionKey)) {
			return false;
		}
		WaitReverseConnectSessionKey other = (WaitReverseConnectSessionKey) obj;
		// Each field is compared with Objects.equals, so null fields are allowed and match only
		// null.
		return Objects.equals(srcAppid, other.srcAppid) && Objects.equals(srcAppName, other.srcAppName)
				&& Objects.equals(destAppid, other.destAppid) && Objects.equals(destAppName, other.destAppName)
				&& Objects.equals(connectId, other.connectId);
	}

}
