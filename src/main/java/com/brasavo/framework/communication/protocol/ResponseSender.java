/*
 * Sender for a response, reporting the send result and any reply through callbacks.
 */
package com.brasavo.framework.communication.protocol;

import java.io.IOException;

/**
 * 响应发送者
 */
public interface ResponseSender extends Sender {

	int doResponse(SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException;

}
