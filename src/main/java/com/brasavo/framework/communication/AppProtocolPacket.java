/*
 * Message exposing named attributes that BasicCommunicationHandle.send copies into its
 * ProtocolContext.
 */
package com.brasavo.framework.communication;

import java.util.Enumeration;

/**
 * 应用层数据包，发送时其属性复制到协议上下文中。
 */
public interface AppProtocolPacket {

	Object getAttribute(String name);

	Enumeration<String> getAttributeNames();

}
