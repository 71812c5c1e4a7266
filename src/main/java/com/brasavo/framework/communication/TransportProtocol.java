/*
 * Lists the two transports a packet can travel over.
 */
package com.brasavo.framework.communication;

/**
 * 传输协议
 */
public enum TransportProtocol {
	UDP, TCP
}
