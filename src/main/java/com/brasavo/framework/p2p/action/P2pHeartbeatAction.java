/*
 * Answers a heartbeat on an established session by checking the request signature with the peer's
 * sign key, then echoing header e back as the message of a SUCCESS reply signed with the local
 * sign key.
 */
package com.brasavo.framework.p2p.action;

import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.p2p.P2pConnSession;
import com.brasavo.framework.p2p.P2pTransferTool;

/**
 * P2P长连接上的心跳动作
 * 
 * <p>校验签名后，把请求参数e原样放入响应返回。</p>
 */
@ActionMapping("/p2pHeartbeat")
public class P2pHeartbeatAction implements SyncRunAction
{
	@Override
	public void service(Receiver request) throws Exception
	{
		P2pConnSession session = P2pTransferTool.getP2pConnSession(request);
        // A request without a session gets no reply.
        if (session == null) return;
        
        if (!P2pTransferTool.checkSign(request, session.getRemoteSignKey()))
        {
        	P2pTransferTool.doSimpleResponse(request, "SIGN_ERROR", "签名错误", session.getLocalSignKey());
            return;
        }
        
        String srcMills = request.getHeaderValue("e");
        if(srcMills == null || srcMills.length() == 0)
        {
        	P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "缺少参数e", session.getLocalSignKey());
            return;
        }
        
        P2pTransferTool.doSimpleResponse(request, "SUCCESS", srcMills, session.getLocalSignKey());
	}

}
