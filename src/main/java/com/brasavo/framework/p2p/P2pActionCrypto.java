/*
 * Picks the CryptoFactory for each message from its action name and protocol context, then hands
 * it the buffer to encrypt or decrypt. For decryption, a context source type of 1 selects the
 * shared cloud crypto, the dig-hole and handshake actions go unencrypted, and all other actions
 * use the local host's transfer crypto. For encryption, a cloud-handle flag wins first, then a
 * crypto the caller set explicitly on the context, then plain for the two handshake actions, and
 * otherwise the remote crypto of the P2P session found by target address, session id and local
 * port. Both paths read the global context from P2pContextUtil, so it must be set before any
 * traffic.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.PlainCryptoFactory;
import com.brasavo.framework.communication.protocol.hmp.HMPActionCrypto;
import com.brasavo.framework.p2p.action.P2pDigHoleAction;
import com.brasavo.framework.p2p.action.P2pHandshakeAction;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

public class P2pActionCrypto implements HMPActionCrypto {
	
	/**
	 * Cached first name from the action's ActionMapping annotation, filled on the first getter
	 * call.
	 */
	private static String p2pDigHoleActionName;
	private static String p2pHandshakeActionName;
	
	/**
	 * Reads value()[0] of the ActionMapping on P2pDigHoleAction once and returns the cached string
	 * after that.
	 */
	private static String getP2pDigHoleActionName(){
		if(p2pDigHoleActionName == null)
		{
			ActionMapping mappings = P2pDigHoleAction.class.getAnnotation(ActionMapping.class);
			 String[] names = mappings.value();
			 p2pDigHoleActionName = names[0];
		}
		return p2pDigHoleActionName;
	}
	
	private static String getP2pHandshakeActionName(){
		if(p2pHandshakeActionName == null)
		{
			ActionMapping mappings = P2pHandshakeAction.class.getAnnotation(ActionMapping.class);
			 String[] names = mappings.value();
			 p2pHandshakeActionName = names[0];
		}
		return p2pHandshakeActionName;
	}

	@Override
	public ByteBuffer decrypt(ByteBuffer encryptBuffer, String actionName, ProtocolContext ctx)
			throws Exception{
		// The result depends entirely on which factory the selection rules return.
		CryptoFactory crypto = getDecryptCrypto( actionName,  ctx);
		return crypto.decrypt(encryptBuffer);
	}

	@Override
	public ByteBuffer encrypt(ByteBuffer dataBuf, String actionName, ProtocolContext ctx)
			throws Exception{
		CryptoFactory crypto = getEncryptCrypto( actionName,  ctx);
		return crypto.encrypt(dataBuf);
	}

	/**
	 * 解密用crypto;
	 * 
	 * @param actionName
	 * @param ctx
	 * @return
	 */
	protected CryptoFactory getDecryptCrypto(String actionName, ProtocolContext ctx)
	{
		// Only an Integer equal to 1 counts as a cloud message; any other type or value falls
		// through to the action-name rules.
		Object sourceType = ctx.getAttribute("MSG_FROM_SOURCE_TYPE");
		//如果来自云端消息用云端解密
		if(sourceType != null && (sourceType instanceof Integer) && (Integer)sourceType == 1)
			return P2pContextUtil.getContext().getCloudConnectTransferCrypto();
		
		// This is a prefix match, so if the mapped name were "/dig", then "/dig.response" would
		// also be decrypted as plain.
		if(actionName.startsWith(getP2pDigHoleActionName()) || actionName.startsWith(getP2pHandshakeActionName()))
		{
			return PlainCryptoFactory.getInstance();
		}
		else
		{
			return P2pContextUtil.getContext().getLocalHost().getTransferCrypto();
		}
	}
	
	/**
	 * 加密用crypto;
	 * @param actionName
	 * @param ctx
	 * @return
	 */
	protected CryptoFactory getEncryptCrypto(String actionName, ProtocolContext ctx)
	{
		// The attribute must be a Boolean or absent, and true overrides even an explicit crypto
		// set on the context.
		Boolean cloudActionHandle = (Boolean)ctx.getAttribute("CLOUD_ACTION_HANDLE");
		if(cloudActionHandle != null && cloudActionHandle)
		{
			return P2pContextUtil.getContext().getCloudConnectTransferCrypto();
		}
		
		// A crypto the caller stored for this send takes precedence over every lookup below.
		CryptoFactory cryptoFactory = (CryptoFactory) ctx.getAttribute("ACTION_SEND_ENCRYPT_CRYPTO");
		
		if(cryptoFactory == null)
		{
			if(actionName.startsWith(getP2pDigHoleActionName()) || actionName.startsWith(getP2pHandshakeActionName()))
			{
				cryptoFactory = PlainCryptoFactory.getInstance();
			}
			else
			{
				// 使用目的地址对应连接的密钥来加密
				String sessionId = (String) ctx.getAttribute("transfer.session.id");
				// A missing or empty session id only logs, so cryptoFactory stays null and the
				// method throws at the end.
				if(sessionId == null || sessionId.length() <= 0)
				{
					ctx.getCommunicationHandle().getLogger().warning(actionName + " undefine attribute: " + "ACTION_SEND_ENCRYPT_CRYPTO" + "! sessionId not found!");
				}
				else
				{
					// The local port is part of the session key, so the same remote address and
					// session id reached through different ports resolve to different sessions.
					InetSocketAddress localSocketAddress = (InetSocketAddress)ctx.getCommunicationHandle().getLocalAddress();
					int localPort = localSocketAddress.getPort();
					
					P2pConnSessionManager p2pConnSessionManager = P2pContextUtil.getContext().getP2pConnSessionManager();
					if(p2pConnSessionManager == null )
					{
						ctx.getCommunicationHandle().getLogger().warning("Undefine P2pConnSessionManager at port " + localPort + ", please check!");
					}
					else
					{
						//获取目标地址
						SocketAddress destAddress = (SocketAddress) ctx.getAttribute("send.target.address");
						if(destAddress == null)
						{
							ctx.getCommunicationHandle().getLogger().warning(actionName +": dest address not define!");
						}
						else
						{
							// A null session is treated as closed or never created, which leaves
							// the factory unset.
							P2pConnSession p2pSession = p2pConnSessionManager.getP2pSession(destAddress, sessionId, localPort);
							if(p2pSession == null)
								ctx.getCommunicationHandle().getLogger().warning(actionName +": P2pConnSession not found! may be closed! sessionId:" 
										+ sessionId +", remoteAddress: "+ destAddress + ", localPort:" + localPort );
							else
								cryptoFactory = p2pSession.getRemoteTransferCrypto();
						}
					}
				}
			}
		}
		
		// Every branch that only logged reaches this point with null, and the warning becomes an
		// exception that propagates out of encrypt.
		if(cryptoFactory == null)
			throw new RuntimeException("CryptoFactory not found!");
		
		return cryptoFactory;
	}
	


}
