/*
 * Creates the sender that replies to a received packet. HMPAppPacket.createResponse delegates to
 * it.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.protocol.ResponseSender;

import java.io.IOException;

/**
 * 响应发送者工厂
 */
public interface HMPResponseSenderFactory {

	ResponseSender createResponseSender(HMPAppPacket receiverPacket) throws IOException;

}
