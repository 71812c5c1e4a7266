/*
 * Sender for a request addressed by action name; doRequest sends it and reports the send result
 * and any reply through the two callbacks.
 */
package com.brasavo.framework.communication.protocol;

import java.io.IOException;

/**
 * 请求发送者
 */
public interface RequestSender extends Sender {

	void setRequestActionName(String actionName);

	String getRequestActionName();

	int doRequest(SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException;

}
