/*
 * Adapts one Apache MINA IoSession into a P2P connection session. MINA hands incoming bytes to
 * messageReceived, TcpFrameProtocolHandler cuts them into frames, and P2pTcpActionProtocolHandler
 * decodes each frame with a cipher keyed from the sign key. newRequestSender and
 * createResponseSender return senders that share those same two handlers. Sessions built with
 * clientType 1 are kept in the static clientManager by session id, and checkTimeoutSession closes
 * any of them that have been idle for 20 seconds by activeMills. The closed flag lets close do its
 * work only once, and then each queued close listener is told.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.LogUtil;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceActionGetter;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;
import com.brasavo.framework.communication.tcp.ParseDataResult;
import com.brasavo.framework.communication.tcp.TcpFrameProtocolHandler;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class IoSessionP2pConnSession extends IoHandlerAdapter implements P2pConnSession,HMPResponseSenderFactory {

	/**
	 * Registry of clientType 1 sessions keyed by sessionId; entries are added in the constructor
	 * and removed by close, closeAllClient and checkTimeoutSession.
	 */
	public static Map<String,IoSessionP2pConnSession> clientManager=new ConcurrentHashMap<String,IoSessionP2pConnSession>();
	public static void closeAllClient(){
		// Sessions are copied out and the map cleared before closing, so close, which also removes
		// its own entry, never changes the map being walked.
		List<IoSessionP2pConnSession> list=new LinkedList<IoSessionP2pConnSession>();
		list.addAll(clientManager.values());		
		clientManager.clear();
		for(IoSessionP2pConnSession s:list){
			s.close();
		}
	}
	public static void checkTimeoutSession(){
		long currentMills=P2pContextUtil.getContext().currentTimeMillis();
		// A session idle exactly 20000 ms is closed: activeMills 1000 and now 21000 give 20000,
		// which meets the >= test.
		final long timeoutMills=20000L;
		Iterator<Map.Entry<String,IoSessionP2pConnSession>> it=clientManager.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String,IoSessionP2pConnSession> entry=it.next();
			if( (currentMills-entry.getValue().activeMills) >= timeoutMills  ){
				// Removed through the iterator first, so the entry is gone before close runs and
				// close's own remove finds nothing.
				it.remove();
				entry.getValue().close();
			}			
		}
	}
	
	private IoSession session;
	private TcpFrameProtocolHandler frameProtocolHandler;
	private P2pTcpActionProtocolHandler actionProtocolHandler;
	private SocketAddress localAddress;
	private SocketAddress remoteAddress;
	private int clientType;		
	private MediaPusherCryptoFactory cryptoFactory;
	private String localSignKey;  //加密秘钥
	private String remotePeerId;
	private String remotePeerName;
	
	protected AtomicBoolean closed;	
	/**
	 * Refreshed after each frame handled without error and by updateActiveMills, and read by
	 * checkTimeoutSession from another thread, so it is volatile.
	 */
	protected volatile long activeMills;
	protected volatile long lastSocketAckMills;
	protected ConcurrentLinkedQueue<P2pConnSessionCloseListener> p2pConnSessionCloseListeners;
	
	public IoSessionP2pConnSession(int clientType,IoSession session){
		this(clientType,session,P2pContextUtil.getContext().getP2pServiceActionManager(),null);
	}
	
	public IoSessionP2pConnSession(int clientType,IoSession session,ServiceActionGetter serviceActionGetter,String signKey){
		
		this.session=session;
		frameProtocolHandler=new TcpFrameProtocolHandler();
		// A null or empty key falls back to the local host sign key; the chosen key's bytes, in
		// the platform default charset, seed the cipher shared with the action handler and the
		// senders.
		if(signKey==null || signKey.length()==0){
			signKey=P2pContextUtil.getContext().getLocalHost().getSignKey();
		}
		this.localSignKey=signKey;		
		this.cryptoFactory=new MediaPusherCryptoFactory(signKey.getBytes());
		
		this.actionProtocolHandler=new P2pTcpActionProtocolHandler(this,serviceActionGetter,cryptoFactory);
		this.localAddress=session.getLocalAddress();
		this.remoteAddress=session.getRemoteAddress();
		this.clientType=clientType;
		// sessionId and activeMills are set before registration at the end, so a concurrent
		// timeout check never reads an unset id or an activeMills of 0, which would count as long
		// idle.
		this.sessionId=String.valueOf(session.getId());
		this.p2pConnSessionCloseListeners=new ConcurrentLinkedQueue<P2pConnSessionCloseListener>();
		this.closed=new AtomicBoolean(false);
		this.activeMills=P2pContextUtil.getContext().currentTimeMillis();
		if(clientType==1){
			clientManager.put(this.sessionId,this);
		}
	}
	
    public IoSession getIoSession(){
    	return session;
    }
	public int getTransportType() {
		return 1;
	}
	
	public int getClientType() {
		return clientType;
	}
	
	private String sessionId;
	public String getSessionId() {
		return sessionId;
	}    
	public String getRemotePeerId() {				
		return remotePeerId;
	}
	public String getRemotePeerName() {		
		return remotePeerName;
	}
	public void setRemotePeerId(String remotePeerId) {
		this.remotePeerId=remotePeerId;
	}
	public void setRemotePeerName(String remotePeerName) {
		this.remotePeerName=remotePeerName;
	}
	public String getLocalPeerId() {		
		return P2pContextUtil.getContext().getLocalHost().getAppId();
	}
	public String getLocalPeerName() {		
		return P2pContextUtil.getContext().getLocalHost().getAppName();
	}
	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}
	public SocketAddress getLocalAddress() {
		return localAddress;
	}
	
	public String getRemoteSignKey() {
		
		return getLocalSignKey();
	}
	@Override
	public CryptoFactory getRemoteTransferCrypto() {		
		return this.cryptoFactory;
	}
	public boolean isConnected() {
		return !this.isClosed();
	}
	
	public boolean isClosed() {
		return closed.get();
	}
	
	public boolean isUseCloudProxy() {
		return false;
	}
	public SocketAddress getCloudProxySocketAddress() {
		return null;
	}
	public byte[] getProxyToken() {
		return null;
	}
	public void setProxyToken(byte[] token) {
		//do nothing;		
	}
	
	public void setCloudProxySocketAddress(SocketAddress cloudProxySocketAddress) {
		//do nothing
	}
	public void setUseCloudProxy(boolean useCloudProxy) {
		//do nothing
	}
	
	public void close() {
		this.close(0);				
	}
	public void close(int reason){
		// compareAndSet lets only the first caller, whether close, sessionClosed or the timeout
		// check, run the shutdown; later calls return at once.
		if(closed.compareAndSet(false, true)){
			try{
				if(clientType==1){
					clientManager.remove(sessionId);
				}
				if(session.isConnected()){
					// close(true) asks MINA to close at once without flushing queued writes; when
					// MINA then calls sessionClosed, the flag is already set and nothing repeats.
					session.close(true);
				}
			}catch(Exception ex){
				LogUtil.getLog().warn("关闭连接异常", ex);
			}finally{
				// Listeners run in finally, so they are told even if the registry removal or the
				// socket close throws.
				this.trrigerOnClose(reason);
			}			
		}
	}
	protected void trrigerOnClose(int reason){
		P2pConnSessionCloseListener listener;
		// poll takes each listener off the queue before calling it, and a listener that throws is
		// logged without stopping the rest.
		while((listener=this.p2pConnSessionCloseListeners.poll())!=null){
			try{
				listener.onClose(this, reason);
			}catch(Exception ex){
				LogUtil.getLog().error("回调P2pConnSessionCloseListener.onClose 异常!", ex);
			}
		}
	}
	
	/**
	 * MINA calls this when the socket closes from either side, which routes into the same
	 * once-only close.
	 */
	public void sessionClosed(IoSession session) throws Exception {
		this.close();
	}

	public void setAttribute(String name, Object value) {			
		session.setAttribute(name, value);
	}

	@SuppressWarnings("unchecked")
	public <T>T getAttribute(String name) {
		return (T)session.getAttribute(name);
	}

	public Object removeAttribute(String name) {
		return session.removeAttribute(name);
	}

	public Enumeration<String> getAttributeNames() {
		Set<Object> set=session.getAttributeKeys();
		return Collections.<String>enumeration((Set)set);		
	}

	public void addP2pConnSessionCloseListener(P2pConnSessionCloseListener listener) {
		
		if(listener!=null){
			// Adding to a closed session calls the listener at once with reason 0. Otherwise the
			// flag is checked again after offer, because close may have drained the queue in
			// between; remove succeeds only if the drain did not take the listener, so it is
			// called by one path, never both.
			if(this.isClosed()){
				listener.onClose(this, 0);
			}else{
				this.p2pConnSessionCloseListeners.offer(listener);
				if(this.isClosed()){
					if(this.p2pConnSessionCloseListeners.remove(listener)){
						listener.onClose(this, 0);
					}					
				}
			}
		}		
	}
	public void removeP2pConnSessionCloseListener(P2pConnSessionCloseListener listener) {
		
		if(listener!=null){			
			this.p2pConnSessionCloseListeners.remove(listener);
		}

	}
	public Collection<P2pConnSessionCloseListener>  getP2pConnSessionCloseListeners(){
		// Read-only view over the live queue; it shrinks as close drains it.
		return Collections.<P2pConnSessionCloseListener>unmodifiableCollection(this.p2pConnSessionCloseListeners);
	}
	
	
	public void updateActiveMills(){
		this.activeMills=P2pContextUtil.getContext().currentTimeMillis();
	}
	public long getActiveMills(){
		return this.activeMills;
	}
	public long getLastSocketAckMills(){	
		return this.lastSocketAckMills;
	}
	
	public void updateLastSocketAckMills(long mills){
		this.lastSocketAckMills=mills;
	}
	
	//消息接收
	
    public void messageReceived(IoSession session, Object message) throws Exception {    	

    	IoBuffer buf=(IoBuffer)message;
    	this.handleRead(buf);
    }	
	
    /**
     * Parses as many frames as the buffer yields: result 1 is a complete frame for the action
     * handler, 0 ends the loop with the remaining bytes left unread here, and any other value is a
     * framing error.
     */
    public void handleRead(IoBuffer buffer){
    	while(buffer.hasRemaining()){
    		ParseDataResult result=this.frameProtocolHandler.parse(buffer);
    		if(result.getResult()==1){
    			
        		try{
        			this.actionProtocolHandler.handleRead((byte[])result.getMessage(), this.getRemoteAddress(), this.getLocalAddress(), this);
        			// Only a frame handled without exception refreshes the idle clock.
        			this.activeMills=P2pContextUtil.getContext().currentTimeMillis();
        		}catch(Exception ex){
        			try{
        				LogUtil.getLog().warn(new StringBuilder("接收远端(").append(this.getRemoteAddress()).append(")数据，解析错误! ").append(ex.getMessage()).toString());
        			}finally{
        				// Any decode or action failure closes the whole connection and stops
        				// reading this buffer.
        				this.close();
        			}

        			break;
        		}
        	}else if(result.getResult()==0){        		
        		break;        		
        	}else {
        		try{
        			LogUtil.getLog().warn(new StringBuilder("接收远端(").append(this.getRemoteAddress()).append(")数据，解析错误! ").toString());
        		}finally{
        			this.close();
        		}
        		
        		break;
        	}    		
    	}
 		
    }
    

	/**
	 * Falls back to the local host key when the field is null; setLocalSignKey changes what this
	 * returns but not cryptoFactory, which keeps the key given at construction.
	 */
	public String getLocalSignKey(){
		if(this.localSignKey==null){
			return P2pContextUtil.getContext().getLocalHost().getSignKey();
		}else{
			return this.localSignKey;
		}
		
	}
	public void setLocalSignKey(String signKey){
		this.localSignKey=signKey;
	}

    
	public RequestSender newRequestSender() {

		// Each sender shares this session's frame and action handlers, so outgoing frames go
		// through the same handlers used for incoming data.
		return new P2pMinaSender(session,frameProtocolHandler,actionProtocolHandler);
	}
	public ResponseSender createResponseSender(HMPAppPacket receiverPacket) throws IOException {
		P2pMinaSender sender=new P2pMinaSender(session,receiverPacket,frameProtocolHandler,actionProtocolHandler);
		// The reply sender carries the request packet's remote send id.
		sender.setRemoteSendId(receiverPacket.getRemoteSendId());
		return sender;
	}
	

}
