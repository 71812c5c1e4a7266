/*
 * Static holder for the single P2pContext; getContext returns null until setP2pContext is called.
 */
package com.brasavo.framework.p2p;

public class P2pContextUtil {

	private static P2pContext p2pContext;
	
	public static P2pContext getContext() {
		return p2pContext;
	}

	public static void setP2pContext(P2pContext p2pContext) {
		P2pContextUtil.p2pContext = p2pContext;
	}
	
	
	
	
}
