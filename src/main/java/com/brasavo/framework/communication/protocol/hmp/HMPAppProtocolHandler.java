/*
 * Wraps the write step of HMPAppXProtocolHandler so that an outgoing packet's encryption flag
 * travels on as a context attribute, which the frame layer reads.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.ServiceActionManager;

/**
 * HMP应用协议处理器：应用层不加密，使用默认的等待key前缀；
 * 数据包的加密标志交给下层帧协议处理（send.need.encrypt）。
 */
public class HMPAppProtocolHandler extends HMPAppXProtocolHandler {

	public HMPAppProtocolHandler(HMPResponseSenderFactory senderFactory, ServiceActionManager actionManager) {
		super(senderFactory, actionManager, null, null);
	}

	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		// The message is taken before the base write runs, so the flag comes from the original
		// packet whatever the context holds afterwards.
		Object message = ctx.getMessage();
		boolean next = super.handleWrite(ctx);
		if (message instanceof HMPAppPacket) {
			ctx.setAttribute("send.need.encrypt", ((HMPAppPacket) message).isNeedEncrypt());
		}
		return next;
	}

}
