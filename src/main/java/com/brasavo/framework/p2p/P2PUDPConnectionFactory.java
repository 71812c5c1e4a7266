/*
 * Binds the P2P UDP accept channel on one port chosen from a configured range and wraps it as a
 * connection factory. createInstance first tries a random port in the range and then walks the
 * range in order. When a bind succeeds, it installs an ack listener that reports acks to the P2P
 * session manager. createUdpRequestSender builds UDP request senders that carry a session's id,
 * cipher and cloud proxy choice as sender attributes.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.ConnectionFactory;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.udp.UDPEndpoint;
import com.brasavo.framework.communication.udp.UDPRemoteConnectionFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Random;
import java.util.Set;

public class P2PUDPConnectionFactory implements ConnectionFactory{

	
	/**
	 * Name given to every accept-port binding this class makes.
	 */
	public static final String acceptName = "APP_P2P_UDP_ACCEPT";

	private UDPRemoteConnectionFactory factory;
	private int acceptPort;
	private P2PUDPConnectionFactory(UDPRemoteConnectionFactory factory,int port){
		this.factory=factory;		
		this.acceptPort=port;
	}
	
	/**
	 * @param notBindPorts 不能被绑定的端口
	 */
	public static P2PUDPConnectionFactory createInstance(UDPEndpoint udpEndpoint,ServiceActionManager actionManager,int beginPort,int length,int definePort,Set<Integer> notBindPorts) throws IOException{
		
		
		// A valid definePort replaces the range with that single port. Otherwise length is at
		// least 1, beginPort is clamped to at most 65535 with 3001 used when it is not positive,
		// and endPort is exclusive and capped at 65536; e.g. beginPort 3001 with length 10 gives
		// [3001, 3011).
		if(definePort>0 && definePort<=65535){
			beginPort=definePort;
			length=1;
		}
		if(length<1){
			length=1;
		}
		if(beginPort>65535){
			beginPort=65535;
		}
		if(beginPort<=0){
			beginPort=3001;
		}
		
		int endPort=beginPort+length;
		if(endPort>65536){
			endPort=65536;
		}
		
		// One random string and one action crypto are passed to every binding attempt, so
		// whichever port binds uses them.
		String randomString=RandomStringGenerator.getDefaultInstance().getNewString(16);
		P2pActionCrypto crypto=new P2pActionCrypto();
		IOException lastException=null;
		int port=0;
		
		if(beginPort!=endPort && beginPort<endPort){
			int randomPort=-1;
			Random random=new Random();
			// Up to 100 draws skip ports listed in notBindPorts; if every draw is excluded,
			// randomPort stays -1 and the random step is skipped.
			for(int i=0;i<100;i++){
				int p=getRand(beginPort+1,endPort,random);
				if(notBindPorts==null || !notBindPorts.contains(p)){
					randomPort=p;
					break;
				}
			}
			// getRand includes its upper bound, so a draw of endPort is dropped here; with length
			// 1, getRand(beginPort+1, endPort) returns endPort, so a single-port range always goes
			// straight to the ordered scan.
			if(randomPort>0 && randomPort>beginPort && randomPort<endPort){
				try{
					P2pUdpConfig tempUdpConfig=new P2pUdpConfig(acceptName,randomPort,actionManager,crypto,randomString);
					tempUdpConfig.setWaitAckTimeMills(2500);
					udpEndpoint.bind(tempUdpConfig);
					port=randomPort;
				}catch(IOException ex){
					// A failed random bind is logged but not kept as lastException; the ordered
					// scan below decides which error is thrown.
					port=0;
					String message=new StringBuilder("随机端口:").append(randomPort).append("不可用，这将尝试使用端口:").append(beginPort).toString();
					LogUtil.getLog().warn(message);
				}				
			}
		}
		if(port==0){
			// Tries each port in [beginPort, endPort) until one binds, remembering the last
			// failure, including an excluded port, for the error below.
			for(int p=beginPort;p<endPort;p++){
				try{
					if(notBindPorts==null || !notBindPorts.contains(p)){
						P2pUdpConfig tempUdpConfig=new P2pUdpConfig(acceptName,p,actionManager,crypto,randomString);
						tempUdpConfig.setWaitAckTimeMills(2500);
						udpEndpoint.bind(tempUdpConfig);		 			
						port=p;
						break;
					}else{
						lastException=new IOException(new StringBuilder("端口:").append(p).append(" 被设置成不能被绑定").toString());						
					}
					
				}catch(IOException ex){
					lastException=ex;
					String message=new StringBuilder("端口:").append(p).append("不可用").toString();
					if(p!=(endPort-1)){
						message+=(", 这将尝试使用端口:"+(p+1));		
					}else{
						if(length==1){
							message+=(new StringBuilder(", 原因：").append(ex.getMessage()).toString());		
						}else{
							message+=(new StringBuilder(", 无可用端口可用,检测范围：[").append(beginPort).append(",").append(endPort).append(")").toString());
						}				
					}
					LogUtil.getLog().warn(message);
				}
			}
		}
		// For a single port the underlying bind error is rethrown; for a range, an error naming
		// the whole range is thrown.
		if(port==0){
			if(lastException==null){
				throw new IOException(new StringBuilder("无可用端口可用,检测范围：[").append(beginPort).append(",").append(endPort).append(")").toString());
			}else if(length==1){
				throw lastException;
			}else{
				throw new IOException(new StringBuilder("无可用端口可用,检测范围：[").append(beginPort).append(",").append(endPort).append(")").toString());
			}			
		}		
			
		UDPRemoteConnectionFactory tempFactory=new UDPRemoteConnectionFactory(port,udpEndpoint);
		CommunicationHandle handle=udpEndpoint.getCommunicationHandle(port);
		// The listener reads the local port from the handle's address and forwards the remote
		// address, that port and the ack direction to the session manager, if one is set.
		handle.setAckListener(new CommunicationHandle.AckListener() {			
			@Override
			public void onAck(SocketAddress receiveAddress, int id, ProtocolContext context, boolean isReceiveAck) {

				int receivePort=((InetSocketAddress)context.getCommunicationHandle().getLocalAddress()).getPort();
				handleP2pAck(receiveAddress,receivePort,isReceiveAck);
			}
		});
		return new P2PUDPConnectionFactory(tempFactory,port);
	}	
	private static void handleP2pAck(SocketAddress receiveAddress,int receivePort,boolean isReceiveAck){
		if(P2pContextUtil.getContext().getP2pConnSessionManager()!=null){
			P2pContextUtil.getContext().getP2pConnSessionManager().setP2pAckTime(receiveAddress, receivePort, isReceiveAck);
		}		
	}

	/**
	 * For begin < end the result lies in [begin, end], with both ends included, after negatives
	 * are clamped to 0; equal bounds return begin. For example, getRand(3002, 3011) gives len 10
	 * and a result from 3002 to 3011.
	 */
	private static int getRand(int begin,int end,Random r)
	{
		if(begin<0){
			begin=0;
		}
		if(end<0){
			end=0;
		}		
		
		int len=0;
		if(end>begin){
			len=(end-begin)+1;
		}else if(end<begin){
			len=(begin-end)+1;
		}else{
			return begin;
		}
		
		if(len<=1){
			return begin;
		}
		int i=Math.abs(r.nextInt());		
		return begin+i%len;
	}

	public int getAcceport() {
		return acceptPort;
	}
	
	public RequestSender createUdpRequestSender(P2pConnSession connSession) throws IOException{
		
		// A session without a cipher is refused before any connection is made.
		CryptoFactory cryptoFactory=connSession.getRemoteTransferCrypto();
		if(cryptoFactory==null){
			throw new IOException(new StringBuilder("connSession.crypto undefined! dest address:").append(connSession.getRemoteAddress()).toString());
		}
		
		RemoteConnection conn=this.createConnection(connSession.getRemoteAddress());
		RequestSender sender=conn.createRequest();
		sender.setAttribute("transfer.session.id", connSession.getSessionId());
		// A cloud proxy entry is attached only when the session wants one and has both an address
		// and a non-empty token; every other case marks the sender NO_CLOUD_PROXY.
		if(connSession.isUseCloudProxy()){
			InetSocketAddress cloudAddress=(InetSocketAddress)connSession.getCloudProxySocketAddress();
			byte[] proxyToken=connSession.getProxyToken();
			if(cloudAddress==null || proxyToken==null || proxyToken.length<=0){
				sender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
			}else{
				KeyValueEntry<InetSocketAddress, byte[]> entry=new KeyValueEntry<InetSocketAddress, byte[]>(cloudAddress,proxyToken);
				sender.setAttribute("USE_CLOUD_PROXY_ENTRY", entry);
			}		
		}else{
			sender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
		}
		// The session's cipher is handed to the sender under ACTION_SEND_ENCRYPT_CRYPTO for the
		// action it sends.
		sender.setAttribute("ACTION_SEND_ENCRYPT_CRYPTO",cryptoFactory);
		return sender;
	}
	
	@Override
	public RemoteConnection createConnection(SocketAddress remoteAddress)
			throws IOException {
		return factory.createConnection(remoteAddress);
	}
	
	

}
