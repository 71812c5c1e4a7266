package com.brasavo.framework.p2p;

public interface P2pConnSessionListener {
	
	/**
	 * 创建事件
	 * 
	 * @param session
	 */
	void onSessionCreated(P2pConnSession session) throws Exception;
	
	
	/**
	 * 关闭事件
	 * 
	 * @param session
	 * @param closeReason
	 */
	void onSessionClosed(P2pConnSession session,int closeReason) throws Exception;
}
