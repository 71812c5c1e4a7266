/*
 * Immutable value key that groups a session id, an accept port, and the id and name of both the
 * connecting side and the accepting side. Equals and hashCode compare all six fields and treat
 * null strings safely, so two keys built from the same values match as map or set keys.
 */
package com.brasavo.framework.p2p;

public class AcceptP2pConnectKey  {    
    private final String sessionId;
    private final int acceptPort;
    private final String connId;
    private final String connName;
    private final String acceptId;
    private final String acceptName;
    
	public AcceptP2pConnectKey(
			String sessionId,
			int acceptPort,
			String connId,
			String connName,
			String acceptId,
			String acceptName) {
		this.sessionId = sessionId;
		this.acceptPort = acceptPort;
		this.connId = connId;
		this.connName = connName;
		this.acceptId = acceptId;
		this.acceptName = acceptName;
	}
	public String getSessionId() {
		return sessionId;
	}
	public int getAcceptPort() {
		return acceptPort;
	}
	public String getConnId() {
		return connId;
	}
	public String getConnName() {
		return connName;
	}
	public String getAcceptId() {
		return acceptId;
	}
	public String getAcceptName() {
		return acceptName;
	}
	@Override
	public int hashCode() {
		// Folds all six fields with the 31 multiplier in a fixed order, and a null string adds 0.
		// A key whose strings are all null and whose port is 0 therefore hashes to 31^6 =
		// 887503681.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((acceptId == null) ? 0 : acceptId.hashCode());
		result = prime * result + ((acceptName == null) ? 0 : acceptName.hashCode());
		result = prime * result + acceptPort;
		result = prime * result + ((connId == null) ? 0 : connId.hashCode());
		result = prime * result + ((connName == null) ? 0 : connName.hashCode());
		result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class rather than using instanceof, so a subclass instance never
		// equals a plain key and equals stays symmetric.
		if (getClass() != obj.getClass())
			return false;
		AcceptP2pConnectKey other = (AcceptP2pConnectKey) obj;
		// Each string field matches when both values are null, or when both are non-null and equal
		// by value. The port is compared directly.
		if (acceptId == null) {
			if (other.acceptId != null)
				return false;
		} else if (!acceptId.equals(other.acceptId))
			return false;
		if (acceptName == null) {
			if (other.acceptName != null)
				return false;
		} else if (!acceptName.equals(other.acceptName))
			return false;
		if (acceptPort != other.acceptPort)
			return false;
		if (connId == null) {
			if (other.connId != null)
				return false;
		} else if (!connId.equals(other.connId))
			return false;
		if (connName == null) {
			if (other.connName != null)
				return false;
		} else if (!connName.equals(other.connName))
			return false;
		if (sessionId == null) {
			if (other.sessionId != null)
				return false;
		} else if (!sessionId.equals(other.sessionId))
			return false;
		return true;
	}
    
}
