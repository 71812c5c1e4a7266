/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.brasavo.framework.rpc;

/**
 * 远程调用异常。
 */
public class RPCRemoteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RPCRemoteException(String message) {
		super(message);
	}

}
