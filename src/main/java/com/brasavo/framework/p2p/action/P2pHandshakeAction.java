/*
 * Runs a two-step handshake on a P2P connection, with the op header choosing the step. Step 1
 * unwraps the peer's AES key from the data field with the local RSA private key, decrypts and
 * checks parameter p, and takes out the peer's public key that was parked in the timeout object
 * pool under an AcceptP2pConnectKey. It then replies with the local transfer key wrapped in that
 * public key and an encrypted, signed map, and parks a new session under a HandshakeKey for 10
 * seconds. Step 2 decrypts and checks the peer's confirmation and removes the parked session with
 * an equal key. It replies encrypted with the peer's AES crypto and registers the session with the
 * connection session manager, so step 2 must follow step 1 in time and over the same address pair.
 */
package com.brasavo.framework.p2p.action;

import com.google.gson.reflect.TypeToken;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.SymmetricCrypto;
import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.PlainCryptoFactory;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.p2p.AcceptP2pConnectKey;
import com.brasavo.framework.p2p.DefaultP2pConnSession;
import com.brasavo.framework.p2p.P2pContextUtil;

import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.Key;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * P2P长连接上的双向握手动作
 * 
 * <p>握手过程分两个阶段：</p>
 * <ol>
 * <li><b>第一阶段（op=1）：</b>用本地RSA私钥解开对方发来的AES秘钥，解密并校验参数p和签名，
 * 然后返回加密的会话信息和用对方公钥包装的本地AES秘钥</li>
 * <li><b>第二阶段（op=2）：</b>解密并校验对方的确认信息，成功后把连接会话加入p2pConnSessionManager</li>
 * </ol>
 */
@ActionMapping("/p2pHandshake")
public class P2pHandshakeAction implements SyncRunAction
{
	@Override
	public void service(Receiver request) throws Exception
    {
        // Any other value, null included, is dropped without sending a reply.
        String op = request.getHeaderValue("op");

        if ("1".equals(op))
        {
        	handshake1(request);
        }
        else if ("2".equals(op))
        {
        	handshake2(request);
        }
        else
        {
        	//非法的操作类型
        	return;
        }
    }

	/**
	 * Every failure answers REFUSE_CONNECT through sendHandshake1Error, except a pd or pn
	 * mismatch, which returns silently. The outer catch turns any unexpected exception into the
	 * "内部错误" reply.
	 */
	private void handshake1(Receiver request) throws Exception
	{
		try
		{
			String param = request.getHeaderValue("p");
			if(param == null || param.length() == 0)
			{
				sendHandshake1Error(request, "REFUSE_CONNECT", "缺少参数p");
				return;
			}
                
			if(request.getDataLength() == 0)
			{
				sendHandshake1Error(request, "REFUSE_CONNECT", "缺少数据域");
				return;
			}
                
			Key connAesKey;
			try
			{
				// The data field is addressed by offset and length within getData(), so the
				// wrapped key is copied out of that window before unwrapping.
				byte[] wrappedKey = new byte[request.getDataLength()];
				System.arraycopy(request.getData(), request.getDataOffset(), wrappedKey, 0, request.getDataLength());
				// The unwrapped AES key is the peer's choice; it decrypts p and sk below and later
				// becomes the session's remote transfer crypto.
				connAesKey = CryptoUtil.unWrapKey(P2pContextUtil.getContext().getLocalHost().getRsaPrivateKey(), wrappedKey, "AES");
			}
			catch (Exception e)
			{
				sendHandshake1Error(request, "REFUSE_CONNECT", "无法解析的秘钥域");
				return;
			}
			
			SymmetricCrypto connCrypto = new SymmetricCrypto(connAesKey);
			Map<String, String> paramMap;
			try
			{
				// Decryption and JSON mapping share one catch, so failure in either gives the same
				// "无法解析的参数" refusal.
				String json = connCrypto.decrypt(param);
				paramMap = GsonBuilder.create().fromJson(json, new TypeToken<Map<String, String>>()
				{
				}.getType());
			}
			catch (Exception e)
			{
				sendHandshake1Error(request, "REFUSE_CONNECT", "无法解析的参数");
				return;
			}

			//peerId必须匹配
			String peerId = paramMap.get("pd");
			// pd and pn name this host as the peer sees it; a mismatch ends the handshake with no
			// response at all.
			if(!P2pContextUtil.getContext().getLocalHost().getAppId().equals(peerId))
			{
				return;
			}
                
			//peerName必须匹配
			String peerName = paramMap.get("pn");
			if(!P2pContextUtil.getContext().getLocalHost().getAppName().equals(peerName))
			{
				return;
			}

			// sd and sn identify the connecting peer and later become the session's remote peer id
			// and name; se is the session id the peer supplied.
			String connId = paramMap.get("sd");
			String connName = paramMap.get("sn");

			String sessionId = paramMap.get("se");

			String sk = paramMap.get("sk");
			String connSignKey;
			try
			{
				// sk carries the peer's sign key, encrypted with the same AES key. The clear key
				// verifies this request and later signs the step-2 reply.
				connSignKey = connCrypto.decrypt(sk);
			}
			catch (Exception e)
			{
				sendHandshake1Error(request, "REFUSE_CONNECT", "无法解析的签名秘钥");
				return;
			}
                
			// The signature over the decrypted map is checked with the peer's own sign key,
			// passing the same "s" argument that setSign uses when signing.
			if(P2pContextUtil.getContext().getLocalHost().checkSign(paramMap, connSignKey, "s"))
			{
				//取出之前保存到timeoutObjectPool里的对方公钥
				AcceptP2pConnectKey acceptKey = new AcceptP2pConnectKey(sessionId, ((InetSocketAddress)request.getLocalAddress()).getPort(),
						connId, connName, peerId, peerName);
                
				// removeObject takes the entry out, so one accept entry serves at most one
				// handshake; null is reported as a timeout or a parameter mismatch.
				Key connPublicKey = (Key)P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(acceptKey);
				if(connPublicKey != null)
				{
					String localSignKey = P2pContextUtil.getContext().getLocalHost().getSignKey();

					Map<String, String> jsonHashMap = new HashMap<String, String>();
					jsonHashMap.put("result", "SUCCESS");
					jsonHashMap.put("pd", peerId);
					jsonHashMap.put("pn", peerName);
					jsonHashMap.put("sd", connId);
					jsonHashMap.put("sn", connName);
					// nc is a fresh 32-character random string, so two replies with otherwise
					// equal fields still differ.
					jsonHashMap.put("nc", RandomStringGenerator.getDefaultInstance().getNewString(32));
                    
					//server: sessionId
					jsonHashMap.put("se", sessionId);

					//signKey需要加密后传递
					jsonHashMap.put("sk", P2pContextUtil.getContext().getLocalHost().getTransferCrypto().encrypt(localSignKey));
                    
					//发送aeskey
					Key localAesKey = P2pContextUtil.getContext().getLocalHost().getTransferKey();
					// The local transfer key goes out as the raw data field, wrapped in the peer's
					// public key; handshake2 decrypts the peer's confirmation with this same key.
					byte[] keyBytes = CryptoUtil.wrapKey(connPublicKey, localAesKey);

					//signData
					P2pContextUtil.getContext().getLocalHost().setSign(jsonHashMap, localSignKey, "s");

					String responseJson = GsonBuilder.create().toJson(jsonHashMap);
					String responseParam = P2pContextUtil.getContext().getLocalHost().getTransferCrypto().encrypt(responseJson);

					// The local peer id and name come from pd and pn, which matched this host
					// above.
					DefaultP2pConnSession connSession = new DefaultP2pConnSession(1, sessionId);
					connSession.setRemotePeerId(connId);
					connSession.setRemotePeerName(connName);
					connSession.setLocalPeerId(peerId);
					connSession.setLocalPeerName(peerName);
					connSession.setRemoteSignKey(connSignKey);
					connSession.setRemoteTransferCrypto(connCrypto);
					connSession.setRemoteAddress(request.getRemoteAddress());
					connSession.setLocalAddress(request.getLocalAddress());

					//把连接会话放入timeoutObjectPool,以后握手完成了,再放入p2pConnSessionManager
					HandshakeKey handshakeKey = new HandshakeKey(connId, connName, peerId, peerName, sessionId,
							(InetSocketAddress)request.getRemoteAddress(), ((InetSocketAddress)request.getLocalAddress()).getPort());
					// The key holds the remote address and local port as well as the ids, so step
					// 2 must arrive over the same address pair within 10000 ms.
					P2pContextUtil.getContext().getTimeoutObjectPool().addObject(handshakeKey, connSession, null, 10000L, TimeUnit.MILLISECONDS);

					// A send failure is only logged; the session stays parked in the pool either
					// way.
					try
					{
						ResponseSender responseSender = request.createResponse();
						responseSender.setSendData(keyBytes);
						responseSender.setHeader("result", "SUCCESS");
						responseSender.setHeader("op", "1");
						responseSender.setHeader("p", responseParam);
						responseSender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
						// The reply is sent with PlainCryptoFactory and is not encrypted again; p
						// is already encrypted, and keyBytes is wrapped with the peer's public
						// key.
						responseSender.setAttribute("ACTION_SEND_ENCRYPT_CRYPTO", PlainCryptoFactory.getInstance());
						responseSender.doResponse(null, null);
					}
					catch (Exception e)
					{
						LogUtil.getLog().warn("响应异常! ", e);
					}
				}
				else
				{
					sendHandshake1Error(request, "REFUSE_CONNECT", "等待连接请求超时或参数错误");
					return;
				}
			}
			else
			{
				sendHandshake1Error(request, "REFUSE_CONNECT", "数据签名错误");
				return;
			}
		}
		catch (Exception e)
		{
			//内部错误
			sendHandshake1Error(request, "REFUSE_CONNECT", "内部错误");
			return;
		}
	}

	/**
	 * Builds an unsigned, plain reply carrying this host's appId and appName; any exception while
	 * sending is swallowed.
	 */
	private void sendHandshake1Error(Receiver request, String errorCode, String message)
	{
		try
		{
			ResponseSender responseSender = request.createResponse();
			responseSender.setHeader("result", errorCode);
			responseSender.setHeader("op", "1");
			responseSender.setHeader("msg", message);
			responseSender.setHeader("pd", P2pContextUtil.getContext().getLocalHost().getAppId());
			responseSender.setHeader("pn", P2pContextUtil.getContext().getLocalHost().getAppName());
			responseSender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
			responseSender.setAttribute("ACTION_SEND_ENCRYPT_CRYPTO", PlainCryptoFactory.getInstance());
			responseSender.doResponse(null, null);
		}
		catch (Exception e)
		{
			//do nothing
		}
	}

	/**
	 * Only a SUCCESS result with a session gets a body: a map holding a nonce and the session ids,
	 * signed with the peer's sign key and encrypted with the peer's AES crypto. Other results
	 * carry headers alone.
	 */
	private void sendHandshake2Result(Receiver request, String resultCode, String message, DefaultP2pConnSession connSession)
	{
		try
		{
			String sendDataStr = null;
			if(connSession != null && "SUCCESS".equals(resultCode))
			{
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("result", resultCode);
				paramMap.put("msg", message);
				paramMap.put("nonce", RandomStringGenerator.getDefaultInstance().getNewString(32));
				paramMap.put("pd", connSession.getLocalPeerId());
				paramMap.put("pn", connSession.getLocalPeerName());
				paramMap.put("se", connSession.getSessionId());
				paramMap.put("sd", connSession.getRemotePeerId());
				paramMap.put("sn", connSession.getRemotePeerName());
                
				String signKey = connSession.getRemoteSignKey();
				P2pContextUtil.getContext().getLocalHost().setSign(paramMap, signKey, "s");
				
				sendDataStr = GsonBuilder.create().toJson(paramMap);
			}
            
			ResponseSender responseSender = request.createResponse();
			if(sendDataStr != null && sendDataStr.length() > 0)
			{
				//使用远程匹配的秘钥进行加密
				ByteBuffer encryptBuf = connSession.getRemoteTransferCrypto().encrypt(ByteBuffer.wrap(sendDataStr.getBytes("UTF-8")));
				int offset;
				int length;
				byte[] array;
				// A heap buffer is sent from its backing array, starting at position plus
				// arrayOffset (position 4 and arrayOffset 16 give offset 20); a direct buffer's
				// remaining bytes are copied out first.
				if(encryptBuf.hasArray())
				{
					offset = encryptBuf.position() + encryptBuf.arrayOffset();
					length = encryptBuf.remaining();
					array = encryptBuf.array();
				}
				else
				{
					offset = 0;
					length = encryptBuf.remaining();
					array = new byte[length];
					encryptBuf.get(array);
				}
            
				responseSender.setSendData(array, offset, length);
			}
        
			responseSender.setHeader("result", resultCode);
			responseSender.setHeader("msg", message);
			responseSender.setHeader("op", "2");
			responseSender.setHeader("pd", P2pContextUtil.getContext().getLocalHost().getAppId());
			responseSender.setHeader("pn", P2pContextUtil.getContext().getLocalHost().getAppName());
			responseSender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
			responseSender.setAttribute("ACTION_SEND_ENCRYPT_CRYPTO", PlainCryptoFactory.getInstance());
			responseSender.doResponse(null, null);
		}
		catch (Exception e)
		{
			//do nothing
		}
	}

	private void handshake2(Receiver request) throws Exception
	{
		// This method has no outer catch, so exceptions outside the guarded parse propagate out of
		// service.
		if(request.getData() == null || request.getData().length == 0 || request.getDataLength() == 0)
		{
			sendHandshake2Result(request, "REFUSE_CONNECT", "缺少数据域", null);
			return;
		}

		Map<String, String> paramMap;
		try
		{
			//对数据域进行解密和映射
			byte[] jsonBytes = P2pContextUtil.getContext().getLocalHost().getTransferCrypto().decryptToBytes(request.getData(), request.getDataOffset(), request.getDataLength());
			String json = new String(jsonBytes, "UTF-8");
			paramMap = GsonBuilder.create().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
		}
		catch (Exception e)
		{
			sendHandshake2Result(request, "REFUSE_CONNECT", "无法解析的数据域", null);
			return;
		}

		String peerId = paramMap.get("pd");
		String peerName = paramMap.get("pn");
		String connId = paramMap.get("sd");
		String connName = paramMap.get("sn");
		String sessionId = paramMap.get("se");
        
		if(sessionId == null || sessionId.length() == 0)
		{
			sendHandshake2Result(request, "REFUSE_CONNECT", "sessionId错误", null);
			return;
		}
        
		if(!P2pContextUtil.getContext().getLocalHost().getAppId().equals(peerId))
		{
			sendHandshake2Result(request, "REFUSE_CONNECT", "peerId错误", null);
			return;
		}

		if(!P2pContextUtil.getContext().getLocalHost().getAppName().equals(peerName))
		{
			sendHandshake2Result(request, "REFUSE_CONNECT", "peerName错误", null);
			return;
		}
		
		// The peer signs with this host's own sign key, which step 1 sent to it as sk.
		if(!P2pContextUtil.getContext().getLocalHost().checkSign(paramMap, P2pContextUtil.getContext().getLocalHost().getSignKey(), "s"))
		{
			sendHandshake2Result(request, "REFUSE_CONNECT", "签名错误", null);
			return;
		}

		// The key must equal the one parked in step 1 field for field, including the remote
		// address and local port.
		HandshakeKey handshakeKey = new HandshakeKey(connId, connName, peerId, peerName, sessionId,
				(InetSocketAddress)request.getRemoteAddress(), ((InetSocketAddress)request.getLocalAddress()).getPort());
		
		DefaultP2pConnSession connSession = (DefaultP2pConnSession)P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(handshakeKey);
		if(connSession != null)
		{
			// The session is marked active and the reply is sent before the session is registered
			// with the session manager.
			connSession.updateActiveMills();
            
			sendHandshake2Result(request, "SUCCESS", "OK", connSession);

			//握手成功了,加入p2pSessionManager继续后续操作
			P2pContextUtil.getContext().getP2pConnSessionManager().addP2pSession(connSession);
		}
		else
		{
			sendHandshake2Result(request, "REFUSE_CONNECT", "握手请求超时或sessionId,connId,connName错误或连接地址错误", null);
			return;
		}
	}

	/**
	 * timeoutObjectPool的key
	 */
	private static class HandshakeKey
	{
		/**
		 * hashCode and equals both use all seven fields and treat null as a value, so a null field
		 * matches only null.
		 */
		private final String connId;
		private final String connName;
		private final String peerId;
		private final String peerName;
		private final String sessionId;
		
		private final InetSocketAddress remoteAddress;
		private final int localPort;
		
		public HandshakeKey(String connId, String connName, String peerId, String peerName, String sessionId,
				InetSocketAddress remoteAddress, int localPort)
		{
			this.connId = connId;
			this.connName = connName;
			this.peerId = peerId;
			this.peerName = peerName;
			this.sessionId = sessionId;
			this.remoteAddress = remoteAddress;
			this.localPort = localPort;
		}

		@Override
		public int hashCode()
		{
			// Each field is folded in with multiplier 31, and a null field adds 0.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((connId == null) ? 0 : connId.hashCode());
			result = prime * result + ((connName == null) ? 0 : connName.hashCode());
			result = prime * result + localPort;
			result = prime * result + ((peerId == null) ? 0 : peerId.hashCode());
			result = prime * result + ((peerName == null) ? 0 : peerName.hashCode());
			result = prime * result + ((remoteAddress == null) ? 0 : remoteAddress.hashCode());
			result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(this == obj)
				return true;
			if(obj == null)
				return false;
			if(getClass() != obj.getClass())
				return false;
			HandshakeKey other = (HandshakeKey)obj;
			if(connId == null)
			{
				if(other.connId != null)
					return false;
			}
			else if(!connId.equals(other.connId))
				return false;
			if(connName == null)
			{
				if(other.connName != null)
					return false;
			}
			else if(!connName.equals(other.connName))
				return false;
			if(localPort != other.localPort)
				return false;
			if(peerId == null)
			{
				if(other.peerId != null)
					return false;
			}
			else if(!peerId.equals(other.peerId))
				return false;
			if(peerName == null)
			{
				if(other.peerName != null)
					return false;
			}
			else if(!peerName.equals(other.peerName))
				return false;
			if(remoteAddress == null)
			{
				if(other.remoteAddress != null)
					return false;
			}
			else if(!remoteAddress.equals(other.remoteAddress))
				return false;
			if(sessionId == null)
			{
				if(other.sessionId != null)
					return false;
			}
			else if(!sessionId.equals(other.sessionId))
				return false;
			return true;
		}
		
		
	}
}
