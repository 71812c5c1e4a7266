/*
 * Runs one shared Grizzly UDP transport and the per-port handles bound on it. configMap keeps the
 * wanted bindings by port and survives stop, while handles holds only live ones, filled and
 * emptied through onStarted and onStopped. Calling bind while the transport is down only records
 * the config; start later builds the transport, binds every recorded config and then starts it.
 * Calling bind on a running transport binds at once. stop closes the handles and the transport but
 * keeps the configs. shutdown also makes later start and bind calls throw. restart runs stop, a 1
 * s pause and start on a background thread.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.CommunicationLog;
import com.brasavo.framework.communication.ProtocolHandlerChain;

import java.io.IOException;
import java.net.BindException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.glassfish.grizzly.Transport;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.nio.transport.UDPNIOTransport;
import org.glassfish.grizzly.nio.transport.UDPNIOTransportBuilder;
import org.glassfish.grizzly.strategies.SameThreadIOStrategy;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;

public class GrizzlyUDPEndpoint implements UDPEndpoint, GrizzlyUDPCommunicationHandleCallback

{
    /**
     * Null until the first start. start builds a new transport whenever the current one is null or
     * stopped.
     */
    private UDPNIOTransport transport;
    /**
     * Live handles keyed by bound port. Entries are added by onStarted and removed by onStopped,
     * unbind and stop.
     */
    private final Map<Integer, GrizzlyUDPCommunicationHandle> handles;

    private TimeoutObjectPool timeoutObjectPool;

    /**
     * Volatile because the restart thread reads it without holding this object's monitor. Once set
     * to true, it is never reset.
     */
    private volatile boolean shutDown = false;

    /**
     * Wanted bindings keyed by accept port. start rebinds all of them, and only unbind removes
     * entries.
     */
    private final Map<Integer, UDPConfig> configMap;

    /**
     * Keeps restart to one background thread at a time.
     */
    private final AtomicBoolean restarting;
    private UDPEndpointRestartCallback callback;
    private boolean reuseAddress = false;

    /**
     *
     * @param timeoutObjectPool
     *            timeout Object Pool
     */
    public GrizzlyUDPEndpoint(TimeoutObjectPool timeoutObjectPool)
    {
        this(timeoutObjectPool, false, null);
    }

    public GrizzlyUDPEndpoint(TimeoutObjectPool timeoutObjectPool, boolean reuseAddress,
            UDPEndpointRestartCallback callback)
    {
        this.timeoutObjectPool = timeoutObjectPool;
        this.callback = callback;
        this.reuseAddress = reuseAddress;
        this.handles = new ConcurrentHashMap<Integer, GrizzlyUDPCommunicationHandle>();
        this.configMap = new ConcurrentHashMap<Integer, UDPConfig>();
        this.restarting = new AtomicBoolean(false);
    }

    /**
     * Does nothing when a transport exists and is not STOPPED.
     */
    @Override
    public synchronized void start() throws IOException
    {
        if (shutDown)
        {
            throw new IOException("GrizzlyUDPEndpoint is shutdown!");
        }
        if (transport == null || transport.getState().getState() == Transport.State.STOPPED)
        {
            try
            {
                // Create a FilterChain using FilterChainBuilder
                FilterChainBuilder filterChainBuilder = FilterChainBuilder.stateless();
                // Add TransportFilter, which is responsible for reading and writing
                // data to the connection
                filterChainBuilder.add(new TransportFilter());

                filterChainBuilder.add(new GrizzlyUDPFilter(this));

                // Twice the processor count is used for both the worker pool size and the starting
                // selector count, e.g. 4 processors gives 8.
                int coresCount = Runtime.getRuntime().availableProcessors() * 2;

                UDPNIOTransportBuilder builder = UDPNIOTransportBuilder.newInstance();

                // SameThreadIOStrategy runs the filter chain on the selector thread that read the
                // datagram, not in the worker pool.
                transport = builder
                        .setIOStrategy(SameThreadIOStrategy.getInstance())
                        .setWorkerThreadPoolConfig(
                                ThreadPoolConfig.defaultConfig().setPoolName("Grizzly-udp-worker")
                                        .setCorePoolSize(coresCount).setMaxPoolSize(coresCount)
                                        .setMemoryManager(builder.getMemoryManager())).setReadBufferSize(1024 * 1024)
                        .setWriteBufferSize(1024 * 1024).setReuseAddress(reuseAddress).build();

                transport.setName("UDPTransport");

                transport.setProcessor(filterChainBuilder.build());

                // The selector count is raised to the number of configured ports and then to
                // minSelectorRunnersCount. For example, starting from 8 with 10 configs and a
                // minimum of 12, 12 runners are used.
                int selectorCount = coresCount;

                if (!configMap.isEmpty() && selectorCount < configMap.size())
                {
                    selectorCount = configMap.size();
                }

                if (minSelectorRunnersCount > 0 && selectorCount < minSelectorRunnersCount)
                {
                    selectorCount = minSelectorRunnersCount;
                }

                transport.setSelectorRunnersCount(selectorCount);

                if (transport.getState().getState() == Transport.State.STOPPED)
                {
                    if (!configMap.isEmpty())
                    {
                        for (UDPConfig config : configMap.values())
                        {
                            // Ports are bound before transport.start(); if one bind fails, the
                            // rest are not bound, the bound ones are released below and the
                            // transport stays stopped.
                            bindAndStart(config);
                        }
                    }
                    transport.start();
                }
            }
            catch (Throwable ex)
            {
                // Shuts down each handle bound before the failure. Each handle's onStopped removes
                // it from handles, which the ConcurrentHashMap allows during this loop. configMap
                // is untouched, so a later start tries the same ports again.
                for (GrizzlyUDPCommunicationHandle h : handles.values())
                {
                    h.shutdown();
                }
                if (ex instanceof IOException)
                {
                    throw (IOException) ex;
                }
                else
                {
                    throw new IOException(ex.getMessage(), ex);
                }
            }

         }
    }

    /**
     * Lower bound for selector threads. It applies only when positive, and only on a start that
     * builds a new transport.
     */
    private int minSelectorRunnersCount;

    /**
     * Requires a config with a non-empty accept name. A port is bound to one name at a time and a
     * name to one port, so binding a name elsewhere first unbinds its old port.
     */
    @Override
    public synchronized void bind(UDPConfig config) throws IOException
    {
        if (config == null)
        {
            throw new NullPointerException("config is null!");
        }
        if (config.getAcceptName() == null || config.getAcceptName().length() == 0)
        {
            throw new NullPointerException("config.acceptName is null or Empty!");
        }
        if (shutDown)
        {
            throw new IOException("GrizzlyUDPEndpoint is shutdown!");
        }
        if (transport == null || transport.getState().getState() == Transport.State.STOPPED)
        {
            // While the transport is down, only configMap changes. The same name on the same port
            // replaces the config, a new port for a known name drops the old port, and a different
            // name on a taken port raises a BindException.
            UDPConfig oldConfig = configMap.get(config.getAcceptPort());
            if (oldConfig == null)
            {
                oldConfig = getUDPConfig(config.getAcceptName());
                if (oldConfig != null)
                {
                    this.unbind(oldConfig.getAcceptPort());
                }
                configMap.put(config.getAcceptPort(), config);
            }
            else
            {
                if (config.getAcceptName().equals(oldConfig.getAcceptName()))
                {
                    configMap.put(config.getAcceptPort(), config);
                }
                else
                {
                    throw new BindException(new StringBuilder("Address already in use, port:")
                            .append(config.getAcceptPort()).append(",use name:").append(oldConfig.getAcceptName())
                            .toString());
                }
            }
        }
        else
        {
            // With the transport running, the live handle decides. A handle's name is the accept
            // name it was started with, so the same name on the same port returns without changing
            // anything, including the stored config.
            GrizzlyUDPCommunicationHandle h = handles.get(config.getAcceptPort());
            if (h == null)
            {
                UDPConfig oldConfig = getUDPConfig(config.getAcceptName());
                if (oldConfig != null)
                {
                    this.unbind(oldConfig.getAcceptPort());
                }

                // The handle is bound before the config is stored, so a failed bind leaves no
                // config for this port. By then the old port of the same name has already been
                // unbound.
                bindAndStart(config);
                configMap.put(config.getAcceptPort(), config);
            }
            else
            {
                if (config.getAcceptName().equals(h.getName()))
                {
                    // is same
                    return;
                }
                throw new BindException(new StringBuilder("Address already in use, port:")
                        .append(config.getAcceptPort()).append(",use name:").append(h.getName()).toString());
            }
        }
    }

    /**
     * Starts and registers the handle first, then sets its ack timeout in milliseconds and its
     * number of send attempts.
     */
    private GrizzlyUDPCommunicationHandle bindAndStart(UDPConfig config) throws IOException
    {
        GrizzlyUDPCommunicationHandle h = start(config.getAcceptName(),
            config.getAcceptPort(), timeoutObjectPool,
            config.createProtocolHandlerChain(this), this);

        h.setWaitAckTimeoutTimeUnit(TimeUnit.MILLISECONDS);

        int ackTimeoutMills = config.getACKTimeoutMills();
        // A zero or negative ack timeout falls back to 1000 ms.
        if (ackTimeoutMills <= 0)
        {
            ackTimeoutMills = 1000;
        }
        h.setWaitAckTimeout(ackTimeoutMills);

        // A negative resend count counts as none, e.g. 3 gives 4 attempts and -2 gives 1.
        int reSendTimes = config.getReSendTimes();
        if (reSendTimes < 0)
        {
            reSendTimes = 0;
        }

        // first send plus the configured resends
        h.setAttemptsToSend(1 + reSendTimes);

        return h;
    }

    /**
     * Linear search over live handles by name; returns null for a null or unknown name.
     */
    public GrizzlyUDPCommunicationHandle getCommunicationHandle(String handleName)
    {
        if (handleName == null)
        {
            return null;
        }
        for (GrizzlyUDPCommunicationHandle h : handles.values())
        {
            if (handleName.equals(h.getName()))
            {
                return h;
            }
        }
        return null;
    }

    @Override
    public GrizzlyUDPCommunicationHandle getCommunicationHandle(int port)
    {
        return handles.get(port);
    }

    @Override
    public synchronized void stop() throws IOException
    {
        // Shuts down each live handle, then clears handles and shuts down the transport in
        // finally, so both happen even if a handle fails to stop. configMap is left as is, so the
        // next start rebinds the same ports.
        if (transport != null)
        {
            if (!transport.isStopped())
            {
                try
                {
                    if (!transport.isStopped())
                    {
                        for (GrizzlyUDPCommunicationHandle h : handles.values())
                        {
                            h.shutdown();
                        }
                    }
                }
                finally
                {
                    handles.clear();
                    transport.shutdown();
                }
            }
        }
    }

    @Override
    public void shutdown() throws IOException
    {
        // The flag is set before stopping. From then on, start and bind throw, and a restart
        // thread that reaches start gets an IOException.
        shutDown = true;
        stop();
    }

    /**
     * Refuses a port already in handles. An empty name becomes "udpAcceptPort_" plus the port,
     * e.g. "udpAcceptPort_5000". The port goes into the handle's config under "accept.udp.port",
     * the key localStart reads before binding and calling onStarted.
     */
    private GrizzlyUDPCommunicationHandle start(String channelName, int port, TimeoutObjectPool timeoutObjectPool,
            ProtocolHandlerChain handlerChain, GrizzlyUDPCommunicationHandleCallback callback) throws IOException
    {
        if (handles.containsKey(port))
        {
            throw new IOException(new StringBuilder("udp port :").append(port).append(" already exists!").toString());
        }
        if (channelName == null || channelName.length() == 0)
        {
            channelName = new StringBuilder("udpAcceptPort_").append(port).toString();
        }
        GrizzlyUDPCommunicationHandle handle = new GrizzlyUDPCommunicationHandle(transport, channelName, callback);
        Map<String, String> config = new HashMap<String, String>();

        config.put("accept.udp.port", String.valueOf(port));
        handle.setConfig(config);
        handle.setTimeoutObjectPool(timeoutObjectPool);
        handle.setProtocolHandlerChain(handlerChain);

        handle.start();

        return handle;
    }

    /**
     * Returns defaultValue for a null map or name, a missing key, or a value that does not parse
     * after trimming. For example, " 8 " gives 8 and "x" gives the default.
     */
    protected int getConfigIntValue(Properties p, String name, int defaultValue)
    {
        if (p == null || name == null)
        {
            return defaultValue;
        }
        String str = p.getProperty(name);
        int v = defaultValue;
        if (str != null)
        {
            try
            {
                v = Integer.parseInt(str.trim());
            }
            catch (Exception e2)
            {

            }
        }
        return v;
    }

    /**
     * Returns at once after shutdown or when a restart is already running. The thread stops
     * everything, waits 1 s, starts again and then calls the restart callback. Any failure is
     * logged and skips the callback, and the flag is cleared either way.
     */
    public void restart()
    {
        if (this.shutDown)
        {
            return;
        }
        if (restarting.compareAndSet(false, true))
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (shutDown)
                    {
                        return;
                    }
                    try
                    {
                        stop();
                        Thread.sleep(1000);
                        start();

                        if (callback != null)
                        {
                            callback.onRestarted(GrizzlyUDPEndpoint.this);
                        }

                    }
                    catch (Exception ex)
                    {
                        CommunicationLog.getLog().error(ex.getMessage(), ex);
                    }
                    finally
                    {
                        restarting.set(false);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onStarted(GrizzlyUDPCommunicationHandle handle, int port)
    {
        // Called by a handle after it binds; the handle is keyed by port so that
        // getCommunicationHandle(int) finds it.
        handles.put(port, handle);
    }

    @Override
    public void onStopped(GrizzlyUDPCommunicationHandle handle, int port)
    {
        // Called by a handle after it unbinds. Removing a port that is already gone, as happens
        // after unbind, is harmless.
        handles.remove(port);
    }

    @Override
    public boolean getReuseAddress()
    {
        return reuseAddress;
    }

    @Override
    public synchronized void unbind(int port) throws IOException
    {
        // The handle is removed before it is shut down, and the config is dropped in finally, so
        // the port is forgotten even if shutdown throws. An unknown port only clears its config,
        // if one exists.
        GrizzlyUDPCommunicationHandle h = handles.remove(port);
        try
        {
            if (h != null)
            {
                h.shutdown();
            }
        }
        finally
        {
            configMap.remove(port);
        }
    }

    @Override
    public boolean isShutdown()
    {
        return shutDown;
    }

    public int getMinSelectorRunnersCount()
    {
        return minSelectorRunnersCount;
    }

    public void setMinSelectorRunnersCount(int minSelectorRunnersCount)
    {
        this.minSelectorRunnersCount = minSelectorRunnersCount;
    }

    @Override
    public Collection<UDPConfig> getAllUDPConfigs()
    {
        // Read-only view that reflects later changes to configMap.
        return Collections.unmodifiableCollection(this.configMap.values());
    }

    @Override
    public UDPConfig getUDPConfig(String acceptName)
    {
        if (acceptName == null)
        {
            return null;
        }

        // Returns the first config found with that name, or null if none matches.
        for (UDPConfig c : this.configMap.values())
        {
            if (c.getAcceptName() != null && acceptName.equals(c.getAcceptName()))
            {
                return c;
            }
        }

        return null;
    }
}
