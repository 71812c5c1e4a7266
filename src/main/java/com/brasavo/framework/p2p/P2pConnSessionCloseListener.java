package com.brasavo.framework.p2p;

public interface P2pConnSessionCloseListener {
	/**
	 * 关闭事件
	 * 
	 * @param session
	 * @param closeReason    0：当前会话关闭 1：对端关闭
	 */
	void onClose(P2pConnSession session,int closeReason);
}
