/*
 * Callback that receives the UDPEndpoint after that endpoint has restarted.
 */
package com.brasavo.framework.communication.udp;

/**
 * UDP端点重启后回调
 *
 */
public interface UDPEndpointRestartCallback {
    
    public void onRestarted(UDPEndpoint endpoint);
	
}
