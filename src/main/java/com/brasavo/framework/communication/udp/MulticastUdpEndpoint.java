package com.brasavo.framework.communication.udp;

import com.brasavo.framework.LogUtil;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.ProtocolHandlerChain;

import java.io.IOException;
import java.net.BindException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * UDP endpoint that receives and sends packets through multicast socket handles
 *
 */
public class MulticastUdpEndpoint implements UDPEndpoint {
    
    //accept port, socket handle
    private final Map <Integer, MulticastUdpSocketHandle> handles;
    //use to cache packet that need resend
    private TimeoutObjectPool timeoutObjectPool;
    /**
     * the state of the endpoint, shut down or not
     */
    private volatile boolean shutDown              = false;
    /** accept port,  UDPConfig map
     */
    private final Map <Integer, UDPConfig> configMap;
    
    public MulticastUdpEndpoint (TimeoutObjectPool timeoutObjectPool) {
        this.timeoutObjectPool = timeoutObjectPool;
        handles   = new ConcurrentHashMap <>();
        configMap = new ConcurrentHashMap <>();
        
    }
    
    /**
     * check that the endpoint is not shut down
     * @throws IOException
     */
    @Override
    public void start() throws IOException {
        if (shutDown) {
            throw new IOException("MulticastUdpEndpoint is shutdown!");
        }
    }
    
    /**
     * close Socket object
     * @throws IOException
     */
    @Override
    public synchronized void stop() throws IOException {
        // The finally block clears the map even if iteration fails, so a later bind on the same
        // port is not rejected as a duplicate.
        try {
            for (MulticastUdpSocketHandle h : handles.values()) {
            	//当需要停止所有udp时，用try{}捕获所有shutdown异常，防止某个异常导致整体循环抛异常，其他udp没机会shutdown的情形
                try {
                    h.shutdown();
                } catch (Exception ex) {
                    LogUtil.getLog().warn(ex.getMessage(), ex);
                }
            }
        } finally {
            handles.clear();
        }
    }
    
    /**
     * shutdown the endpoint
     * @throws IOException
     */
    @Override
    public void shutdown() throws IOException {
        // The flag is set before stop so a concurrent bind sees the endpoint as shut down; start
        // and bind both refuse afterwards.
        shutDown = true;
        stop();
    }
    
    /**
     * check endPoint state
     * @return shutdown:true , not shutdown:false
     */
    @Override
    public boolean isShutdown() {
        return shutDown;
    }
    
    /**
     * bind UDPConfig
     */
    @Override
    public synchronized void bind(UDPConfig config) throws IOException {
        if (config == null) {
            throw new NullPointerException("config is null!");
        }
        // An empty name counts as missing because the name is the key used to spot an existing
        // binding of the same config.
        if (config.getAcceptName() == null || config.getAcceptName().length() == 0){
            throw new NullPointerException("config.acceptName is null or Empty!");
        }
        
        if (shutDown) {
            throw new IOException("GrizzlyUDPEndpoint is shutdown!");
        }
        MulticastUdpSocketHandle h = handles.get(config.getAcceptPort());
        // Binding the same name to the same port again is a no-op; a different name on a taken
        // port is a BindException.
        if ( h != null) {
            if (config.getAcceptName().equals(h.getName())){
                return;
            }
            throw new BindException("Address already in use, port:" + config.getAcceptPort() + ",use name:" + h.getName());
        }
        
        // If this name is already bound to another port, that old port is released first, so each
        // name owns at most one port.
        UDPConfig oldConfig = getUDPConfig(config.getAcceptName());
        
        if (oldConfig != null) {
            unbind(oldConfig.getAcceptPort());
        }
        bindAndStart( config);
        // The config is recorded only after the socket started, so a failed bind leaves no stale
        // entry.
        configMap.put(config.getAcceptPort(), config);
    }
    
    /**
     * create a socket handle for the port and start listening
     * @param channelName
     * @param port
     * @throws IOException
     */
    private MulticastUdpSocketHandle start (String channelName,
            int port, String joinGroupAddress,
            TimeoutObjectPool timeoutObjectPool, ProtocolHandlerChain chain) throws IOException {
        
        // Guards against two handles on one port even if called outside bind.
        if (handles.containsKey(port)) {
            throw new IOException("udp port :" + port + " already exists!");
        }
        if (channelName == null || channelName.length() == 0){
            // Example: port 5000 with no name gives "udpAcceptPort_5000".
            channelName = "udpAcceptPort_" + port;
        }
        
        MulticastUdpSocketHandle h = new MulticastUdpSocketHandle(channelName);
        //创建 handle config
        Map <String, String> config = new HashMap <>();
        config.put("accept.udp.port", String.valueOf(port));
        // The group key is added only when a group address is given; without it the handle runs as
        // plain UDP.
        if (joinGroupAddress != null && joinGroupAddress.length() > 0) {
            config.put("udp.join.group.address", joinGroupAddress);
        }
        h.setConfig(config);
        h.setTimeoutObjectPool(timeoutObjectPool);
        h.setProtocolHandlerChain(chain);
        h.start();
        handles.put(port, h);
        return h;
    }
    
    /**
     * accept port, start listening
     * @param config
     * @throws IOException
     */
    private MulticastUdpSocketHandle bindAndStart (UDPConfig config) throws IOException {
        
        //标准实现，UDP
        //非标准实现，多播UDP
        String multicastGroupAddress = null;
        // Only CommonUDPConfig carries a group address; other configs get no group.
        if (config instanceof CommonUDPConfig) {
            multicastGroupAddress = ((CommonUDPConfig) config).getJoinGroupAddress();
        }
        
        MulticastUdpSocketHandle h = start(
                config.getAcceptName(),
                config.getAcceptPort(),
                multicastGroupAddress,
                timeoutObjectPool,
                config.createProtocolHandlerChain(this));
        
        //多播UDP使用固定的ACK等待参数（毫秒）
        h.setWaitAckTimeoutTimeUnit(TimeUnit.MILLISECONDS);
        // Fixed ACK wait of 1000 ms with a single send attempt, whatever the config's resend
        // fields say.
        h.setWaitAckTimeout(1000L);
        h.setAttemptsToSend(1);
        
        return h;
    }
    
    /**
     * get one MulticastUdpSocketHandle by accept port
     * @param acceptport
     * @return
     */
    @Override
    public CommunicationHandle getCommunicationHandle (int acceptport) {
        return handles.get(acceptport);
    }
    
    @Override
    public boolean getReuseAddress(){
        return false;
    }
    
    /**
     * shut down the handle of the port and remove its config
     * @param port
     * @throws IOException
     */
    @Override
    public synchronized void unbind (int port) throws IOException {
        // Removed before shutdown so lookups stop routing to the handle even if shutdown throws.
        CommunicationHandle h = handles.remove(port);
        try {
            if (h != null) {
                h.shutdown();
            }
        } finally {
            // The config is dropped even when shutdown fails.
            configMap.remove(port);
        }
    }
    
    /**
     * get the protected configMap
     * @return
     */
    @Override
    public Collection <UDPConfig> getAllUDPConfigs () {
        // Read-only view backed by the live map, so later binds and unbinds show through.
        return Collections.unmodifiableCollection(configMap.values());
    }
    
    /**
     * find out UDPConfig by acceptName
     * @param acceptName
     * @return
     */
    @Override
    public UDPConfig getUDPConfig (String acceptName) {
        if (acceptName == null) {
            return null;
        }
        // Linear scan over the configs; returns the first whose name matches exactly, skipping
        // configs with no name.
        for (UDPConfig c : this.configMap.values()) {
            if (c.getAcceptName() == null) {
                continue;
            }
            if (acceptName.equals(c.getAcceptName())) {
                return c;
            }
        }
        return null;
    }
    
    
}
