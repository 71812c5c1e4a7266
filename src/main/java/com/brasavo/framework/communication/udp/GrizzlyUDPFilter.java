package com.brasavo.framework.communication.udp;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

/**
 * a custom grizzly filter ,  adjust the received packets to the respective communication handle.
 *
 */
public class GrizzlyUDPFilter extends BaseFilter {
    
    private GrizzlyUDPEndpoint grizzlyUDPEndpoint;
    
    public GrizzlyUDPFilter (GrizzlyUDPEndpoint endPoint) {
        this.grizzlyUDPEndpoint = endPoint;
    }
    
    /**
     * get the address of the received connections, adjust the read data  to relevant communication handle
     * @param ctx
     * @return
     * @throws java.io.IOException
     */
    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        // The handle is looked up by the local port the datagram arrived on, so each bound port
        // routes to its own handle.
        InetSocketAddress localAddr = (InetSocketAddress) ctx.getConnection().getLocalAddress();
        GrizzlyUDPCommunicationHandle grizzlyCommunicationHandle = grizzlyUDPEndpoint.getCommunicationHandle(localAddr.getPort());
        // A packet on a port with no bound handle is dropped without any log.
        if (grizzlyCommunicationHandle != null){
            grizzlyCommunicationHandle.handleRead(ctx);
        }
        // Always stops the chain, so no later filter sees the read, whether or not a handle took
        // it.
        return ctx.getStopAction();
    }
    
    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        // Writes pass straight through to the next filter unchanged.
        return ctx.getInvokeAction();
    }
    
}
