/*
 * Builds HMPSender replies to a received HMPAppPacket on the handle bound to one fixed local port,
 * looked up from the endpoint on each call. The reply keeps the request's remote send id and sets
 * cloud-proxy routing attributes according to the request's source type.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;
import com.brasavo.framework.communication.protocol.hmp.HMPSender;

import java.io.IOException;

/**
 * UDP响应发送工厂
 *
 */
public class UDPResponseSenderFactory implements HMPResponseSenderFactory {
	
	private UDPEndpoint udpEndpoint;
	
	private int port;
	
	/**
	 * 构造方法
	 * @param port 本地绑定端口
	 * @param udpEndpoint
	 */
	public UDPResponseSenderFactory(int port, UDPEndpoint udpEndpoint) {
		this.udpEndpoint = udpEndpoint;
		this.port = port;
	}

	public ResponseSender createResponseSender(HMPAppPacket receiverPacket)
			throws IOException {
		
		// Throws IOException if the port is not bound when the response is created.
		CommunicationHandle communicationHandle = udpEndpoint.getCommunicationHandle(port);
		if (communicationHandle == null) {
			throw new IOException("not accept port:"+port+" yet!");
		}
		
		HMPSender sender = new HMPSender(communicationHandle, receiverPacket);
        sender.setRemoteSendId(receiverPacket.getRemoteSendId());
        // Only an Integer MSG_FROM_SOURCE_TYPE changes routing. A value of 2 copies
        // USE_CLOUD_PROXY_ENTRY when present, and any other integer sets NO_CLOUD_PROXY to true. A
        // missing or non-Integer value leaves the sender's attributes unchanged.
        Object sourceTypeValue = receiverPacket.getAttribute("MSG_FROM_SOURCE_TYPE");
        if (sourceTypeValue != null && sourceTypeValue instanceof Integer) {
        	Integer sourceType = (Integer) sourceTypeValue;
        	if (sourceType.intValue() == 2) {
        		Object cloudProxyEntry = receiverPacket.getAttribute("USE_CLOUD_PROXY_ENTRY");
        		if (cloudProxyEntry != null) {
        			sender.setAttribute("USE_CLOUD_PROXY_ENTRY", cloudProxyEntry);
        		}
        	} else {
        		sender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
        	}
        }
        
        return sender;
		
	}

}
