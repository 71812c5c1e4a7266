/*
 * Looks up the session named by an incoming close notice and closes it with the remote reason.
 * Unknown sessions and notices with a bad signature are dropped without a reply.
 */
package com.brasavo.framework.p2p.action;

import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.p2p.P2pConnSession;
import com.brasavo.framework.p2p.P2pTransferTool;

/**
 * P2P连接关闭通知
 * 
 * <p>远程主机关闭连接时发送，校验签名后以远程关闭的原因关闭本地会话，不回应。</p>
 */
@ActionMapping("/p2pSessionClose")
public class P2pSessionCloseAction implements SyncRunAction
{
	@Override
	public void service(Receiver request) throws Exception
	{
		P2pConnSession session = P2pTransferTool.getP2pConnSession(request);
		if (session == null) return;

		// A notice that fails the signature check leaves the session open.
		if (!P2pTransferTool.checkSign(request, session.getRemoteSignKey())) return;

		session.close(P2pConnSession.CLOSE_REASON_REMOTE);
	}

}
