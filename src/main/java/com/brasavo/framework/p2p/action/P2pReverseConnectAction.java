/*
 * Completes a reverse connection over an already established session. After the signature check,
 * op=handshake requires five headers, dest fields naming this host, client type 1, and src fields
 * equal to the session's remote peer. It then looks up a callback in the timeout pool under a
 * WaitReverseConnectSessionKey and hands it this session. A missing or expired entry gives
 * ROUTE_ERROR. Replies are signed with the session's local sign key, and a request without a
 * session gets none.
 */
package com.brasavo.framework.p2p.action;

import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.p2p.P2pConnSession;
import com.brasavo.framework.p2p.P2pContextUtil;
import com.brasavo.framework.p2p.P2pTransferTool;
import com.brasavo.framework.p2p.WaitReverseConnectSessionKey;

/**
 * P2P长连接上的反向连接动作
 * 
 * <p>校验请求参数和当前连接会话后，把当前会话交给等待此反向连接的回调。</p>
 * 
 * <p><b>协议格式</b></p>
 * <ul>
 * <li><b>请求：</b> 参数op=handshake，destAppid，destAppName，srcAppid，srcAppName，connectId</li>
 * <li><b>响应：</b> 参数result（SUCCESS/SIGN_ERROR/PARAM_ERROR/ROUTE_ERROR）</li>
 * </ul>
 */
@ActionMapping("/p2pReverseConnectAction")
public class P2pReverseConnectAction implements SyncRunAction
{
	@Override
	public void service(Receiver request) throws Exception
	{
		P2pConnSession session = P2pTransferTool.getP2pConnSession(request);
        if (session == null) return;
        
        if (!P2pTransferTool.checkSign(request, session.getRemoteSignKey()))
        {
        	P2pTransferTool.doSimpleResponse(request, "SIGN_ERROR", "签名错误", session.getLocalSignKey());
            return;
        }

        String op = request.getHeaderValue("op");
        if(op == null)
        {
        	P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "缺少参数OP", session.getLocalSignKey());
            return;
        }
        
        // A non-null op other than "handshake" falls through and gets no reply.
        if("handshake".equals(op))
        {
        	handshake(request, session);
        }
    }

    private void handshake(Receiver request, P2pConnSession session) throws Exception
    {
		String destAppid = request.getHeaderValue("destAppid");
		String destAppName = request.getHeaderValue("destAppName");
		String srcAppid = request.getHeaderValue("srcAppid");
		String srcAppName = request.getHeaderValue("srcAppName");
        String connectId = request.getHeaderValue("connectId");

        String signKey = session.getLocalSignKey();
		
		if(destAppid == null || destAppid.length() == 0)
		{
			P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "缺少参数destAppid", signKey);
		    return;
		}
		
        if(destAppName == null || destAppName.length() == 0)
        {
        	P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "缺少参数destAppName", signKey);
            return;
        }
        
        if(srcAppid == null || srcAppid.length() == 0)
        {
        	P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "缺少参数srcAppid", signKey);
            return;
        }

        if(srcAppName == null || srcAppName.length() == 0)
        {
        	P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "缺少参数srcAppName", signKey);
            return;
        }

        if(connectId == null || connectId.length() == 0)
        {
        	P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "缺少参数connectId", signKey);
            return;
        }
        
        // The dest fields must name this host, and the src fields must match the session's remote
        // peer, so a peer can only ask for a reverse connection on its own behalf.
        if(!destAppid.equals(P2pContextUtil.getContext().getLocalHost().getAppId()))
        {
        	P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "destAppid错误", signKey);
        	return;
        }
        
        if(!destAppName.equals(P2pContextUtil.getContext().getLocalHost().getAppName()))
        {
        	P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "destAppName错误", signKey);
            return;
        }
        
        // Only a session with client type 1 may complete a reverse connection.
        if(session.getClientType() != 1)
        {
        	P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "连接类型错误", signKey);
            return;
        }
        
        if(!srcAppid.equals(session.getRemotePeerId()))
        {
        	P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "srcAppid错误", signKey);
        	return;
        }
        
        if(!srcAppName.equals(session.getRemotePeerName()))
        {
        	P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "srcAppName错误", signKey);
            return;
        }
        
		WaitReverseConnectSessionKey waitKey = new WaitReverseConnectSessionKey(srcAppid, srcAppName, destAppid, destAppName, connectId);
        
		// getObject reads without removing, and any value that is not an ObjectCreateCallback,
		// null included, is treated as timed out.
		Object obj = P2pContextUtil.getContext().getTimeoutObjectPool().getObject(waitKey);
		if(obj instanceof ObjectCreateCallback<?>)
		{
			// The key builds a wildcard callback, so the cast to ObjectCreateCallback<Object> is
			// unchecked; createSuccess receives the session as a plain Object.
			@SuppressWarnings("unchecked")
			ObjectCreateCallback<Object> callback = (ObjectCreateCallback<Object>)obj;

			//设置之后,等待反向连接的线程就可以获得此P2pConnSession
			synchronized(callback)
			{
				// createSuccess is called while holding the callback's lock, so it is serialised
				// with any other code synchronized on the same callback.
				callback.createSuccess(session);
			}
            
			P2pTransferTool.doSimpleResponse(request, "SUCCESS", "SUCCESS", signKey);
		}
		else
		{
			P2pTransferTool.doSimpleResponse(request, "ROUTE_ERROR", "连接已超时", signKey);
			return;
		}
   }
}
