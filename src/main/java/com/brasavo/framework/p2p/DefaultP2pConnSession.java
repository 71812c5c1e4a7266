/*
 * Base P2P connection session that holds the peer ids and names, addresses, cloud-proxy settings,
 * the remote crypto and sign key, a free-form attribute map and activity timestamps. Closing
 * happens once: close(reason) flips the closed flag. For a local close (reason 0) it first sends a
 * signed close request to the remote peer over UDP. It then runs the doColse hook and finally
 * drains the registered close listeners. A listener added after the close is called at once with
 * the recorded reason.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.LogUtil;
import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.p2p.action.P2pSessionCloseAction;

import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultP2pConnSession implements P2pConnSession{
    
    /**
     * Flipped from false to true only by close(int). The compare-and-set means the close sequence
     * runs a single time, even when several threads call close concurrently.
     */
    protected AtomicBoolean closed=new AtomicBoolean(false);
    /**
     * Listeners are polled off this queue when the session closes, so each one is notified through
     * it at most once.
     */
    protected ConcurrentLinkedQueue<P2pConnSessionCloseListener> 
        p2pConnSessionCloseListeners=new ConcurrentLinkedQueue<P2pConnSessionCloseListener>();
    /**
     * Backs the attribute methods. Null names or values never reach it because setAttribute
     * filters them out first.
     */
    protected ConcurrentHashMap<String, Object> attributeMap=new ConcurrentHashMap<String, Object>();
    protected SocketAddress remoteAddress,localAddress;
    protected final int clientType;
    protected final String sessionId;
    protected String remoteSignKey;
    protected CryptoFactory remoteTransferCrypto;
    protected String remotePeerId,remotePeerName,localPeerId,localPeerName;
    /**
     * Volatile so a timestamp written by one thread is visible to other threads that read it.
     */
    protected volatile long activeMills,lastSocketAckMills;
    protected boolean useCloudProxy;
    protected SocketAddress cloudProxySocketAddress;
    protected byte[] proxyToken;
    /**
     * Set inside close(int) and passed to listeners that are added after the session has closed.
     */
    protected int closeReason;
    
    
    public DefaultP2pConnSession(int clientType,String sessionId){
        // Only 0 and 1 are accepted; any other value fails fast with IllegalArgumentException.
        if(clientType!=0&&clientType!=1){
            throw new IllegalArgumentException("错误的clientType:"+clientType);
        }
        this.sessionId=sessionId;
        this.clientType=clientType;
    }
    @Override
    public int getTransportType() {
        // This class always reports transport type 0.
        return 0;
    }
    @Override
    public int getClientType() {
        return clientType;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public SocketAddress getLocalAddress() {
        return localAddress;
    }


    @Override
    public boolean isUseCloudProxy() {
        return useCloudProxy;
    }

    @Override
    public SocketAddress getCloudProxySocketAddress() {
        return cloudProxySocketAddress;
    }

    @Override
    public byte[] getProxyToken() {
        return proxyToken;
    }

    
    @Override
    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public void close() {
        this.close(0);    
    }
    @Override
    public void close(int reason) {
        // Only the first caller passes this check. Later calls do nothing, whatever reason they
        // pass.
        if(closed.compareAndSet(false, true)){
            try{
                closeReason=reason;
                if(reason==0){    //本地关闭
                    adviceRemoteClose();    //通知远程主机
                }else{
                    LogUtil.getLog().info("远程P2p关闭了连接: --> "+this.getSessionId()+", "+this.getRemotePeerName()+":"+this.getRemotePeerId()+", "+this.getRemoteAddress());
                }
                // Subclass hook for releasing resources. If it throws, the exception is logged and
                // the listeners still run.
                doColse(reason);
            }catch(Exception ex){
                LogUtil.getLog().warn("关闭连接异常",ex);
            }finally{
                // Placed in finally so listeners are notified even when notifying the remote side
                // or doColse throws.
                this.trrigerOnClose(reason);
            }
        }
        
    }

    protected void adviceRemoteClose(){
        try{
            //告知远程
            if(this.remoteTransferCrypto!=null&&this.remoteSignKey!=null&&this.remoteAddress!=null){
                // The notice is sent only when the remote crypto, sign key and address are all
                // set; otherwise nothing goes to the peer.
                RequestSender sender=P2pContextUtil.getContext().getP2PUDPConnectionFactory().createUdpRequestSender(this);
                // The action name is the first value of the close action's ActionMapping
                // annotation, so changing that mapping changes the request sent here.
                String p2pSessionCloseActionName=P2pSessionCloseAction.class.getAnnotation(ActionMapping.class).value()[0];
                sender.setRequestActionName(p2pSessionCloseActionName);
                // The headers carry the remote peer's id and name plus the local sender's id and
                // name. The request is then signed with the local host's sign key.
                sender.setHeader("pd", this.getRemotePeerId());
                sender.setHeader("pn", this.getRemotePeerName());
                sender.setHeader("sd", this.getLocalPeerId());
                sender.setHeader("sn", this.getLocalPeerName());
                P2pTransferTool.setSign(sender, P2pContextUtil.getContext().getLocalHost().getSignKey());
                // Sent with no body. Any failure, even a Throwable, is only logged, so closing
                // continues.
                sender.doRequest(null, null);
            }
        }catch(Throwable ex){
            LogUtil.getLog().warn("通知远程主机 "+this.getRemotePeerName()+":"+this.getRemotePeerId()+", "+this.getRemoteAddress()+", "+this.getSessionId()+",  关闭连接异常! "+ex.getMessage());
        }
    }    
    
    /**
     * Empty here; subclasses override it to release their own resources during close.
     */
    protected void doColse(int reason) throws Exception{}
    
    protected void trrigerOnClose(int reason){
        P2pConnSessionCloseListener listener=null;
        // Polling removes each listener as it is called, so the queue is empty afterwards. A
        // listener that throws is logged and the remaining listeners still run.
        while((listener=p2pConnSessionCloseListeners.poll())!=null){
            try{
                listener.onClose(this, reason);
            }catch(Exception ex){
                LogUtil.getLog().error("回调P2pConnSessionCloseListener.onClose 异常!",ex);
            }
        }
    }
    
    
    @Override
    public void setAttribute(String name, Object value) {
        // Null names or values are silently ignored. To clear an attribute, use removeAttribute.
        if(name!=null&&value!=null){
            attributeMap.put(name, value);
        }
    }

    @Override
    public <T> T getAttribute(String name) {
        if(name==null){
            return null;
        }
        // Unchecked cast to the caller's type, so a type mismatch surfaces as a ClassCastException
        // at the caller's assignment, not here.
        return (T)attributeMap.get(name);
    }

    @Override
    public Object removeAttribute(String name) {
        if(name==null){
            return null;
        }
        return attributeMap.remove(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return attributeMap.keys();
    }

    @Override
    public void addP2pConnSessionCloseListener(P2pConnSessionCloseListener listener) {
        if(listener!=null){
            // If the session is already closed, the listener is called back immediately with the
            // recorded reason instead of being queued.
            if(this.isClosed()){
                listener.onClose(this, closeReason);
                return;
            }
            p2pConnSessionCloseListeners.offer(listener);
            // Re-checks after the offer to cover a close that lands between the first check and
            // the offer. The remove succeeds only if the drain in trrigerOnClose has not already
            // taken this listener, so the listener is called once either way.
            if(this.isClosed()&&p2pConnSessionCloseListeners.remove(listener)){
                listener.onClose(this, closeReason);
            }
        }
    }
    
    @Override
    public void removeP2pConnSessionCloseListener(P2pConnSessionCloseListener listener) {
        if(listener!=null){
            p2pConnSessionCloseListeners.remove(listener);
        }
    }

    @Override
    public Collection<P2pConnSessionCloseListener> getP2pConnSessionCloseListeners() {
        // Read-only view over the live queue, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(this.p2pConnSessionCloseListeners);
    }
    @Override
    public String getRemoteSignKey() {
        return this.remoteSignKey;
    }
    @Override
    public CryptoFactory getRemoteTransferCrypto() {
        return this.remoteTransferCrypto;
    }
    
    public void setRemoteSignKey(String remoteSignKey) {
        this.remoteSignKey = remoteSignKey;
    }
    public void setRemoteTransferCrypto(CryptoFactory remoteTransferCrypto) {
        this.remoteTransferCrypto = remoteTransferCrypto;
    }
    @Override
    public boolean isConnected() {
        // Connected simply means not yet closed; no transport state is checked.
        return !this.isClosed();
    }    
	@Override
	public void setProxyToken(byte[] token) {
		this.proxyToken=token;
	}
	@Override
	public void setCloudProxySocketAddress(SocketAddress cloudProxySocketAddress) {
		this.cloudProxySocketAddress=cloudProxySocketAddress;
	}
	
	@Override
	public void setUseCloudProxy(boolean useCloudProxy) {
		this.useCloudProxy=useCloudProxy;
	}
    @Override
    public String getRemotePeerId() {
        return this.remotePeerId;
    }
    @Override
    public String getRemotePeerName() {
        return this.remotePeerName;
    }
    public void setRemotePeerId(String remotePeerId) {
        this.remotePeerId = remotePeerId;
    }
    public void setRemotePeerName(String remotePeerName) {
        this.remotePeerName = remotePeerName;
    }
    @Override
    public String getLocalPeerId() {
        return this.localPeerId;
    }
    @Override
    public String getLocalPeerName() {
        return this.localPeerName;
    }
    public void setLocalPeerName(String localPeerName) {
        this.localPeerName = localPeerName;
    }
    public void setLocalPeerId(String localPeerId) {
        this.localPeerId = localPeerId;
    }
	public void setRemoteAddress(SocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
	public void setLocalAddress(SocketAddress localAddress) {
		this.localAddress = localAddress;
	}
	@Override
	public void updateActiveMills() {
		// Takes the time from the P2P context's clock rather than reading the system clock
		// directly.
		this.activeMills=P2pContextUtil.getContext().currentTimeMillis();
	}
	@Override
	public long getActiveMills() {
		return activeMills;
	}
	@Override
	public long getLastSocketAckMills() {
		return this.lastSocketAckMills;
	}
	@Override
	public void updateLastSocketAckMills(long mills) {
		this.lastSocketAckMills=mills;
	}
	@Override
	public String getLocalSignKey() {
		// Not stored per session: it is read from the local host on every call and is the same key
		// adviceRemoteClose signs with.
		return P2pContextUtil.getContext().getLocalHost().getSignKey();
	}
}
