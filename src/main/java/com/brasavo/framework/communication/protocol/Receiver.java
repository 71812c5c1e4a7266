/*
 * Read view of a received message, with its action name, headers, a slice of a data array,
 * attributes, the sender's id and both addresses; it can also create a response to itself.
 */
package com.brasavo.framework.communication.protocol;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Enumeration;

/**
 * 接收到的消息
 */
public interface Receiver {

	String getActionName();

	/**
	 * 获取header的第一个值
	 */
	String getHeaderValue(String name);

	Enumeration<String> getHeaderNames();

	/**
	 * The payload is valid only within the range given by getDataOffset and getDataLength.
	 */
	byte[] getData();

	int getDataOffset();

	int getDataLength();

	Object getAttribute(String name);

	void setAttribute(String name, Object value);

	/**
	 * 远程发送消息的ID
	 */
	int getRemoteSendId();

	SocketAddress getRemoteAddress();

	SocketAddress getLocalAddress();

	/**
	 * 创建对本消息的响应
	 */
	ResponseSender createResponse() throws IOException;

}
