package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.protocol.ServiceActionManager;

/**
 * HMP应用协议处理器：应用层不加密，使用默认的等待key前缀。
 */
public class HMPAppProtocolHandler extends HMPAppXProtocolHandler {

	public HMPAppProtocolHandler(HMPResponseSenderFactory senderFactory, ServiceActionManager actionManager) {
		super(senderFactory, actionManager, null, null);
	}

}
