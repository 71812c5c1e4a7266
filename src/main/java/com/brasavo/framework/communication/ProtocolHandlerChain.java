/*
 * Runs a context through handlers for received data or outgoing data.
 */
package com.brasavo.framework.communication;

/**
 * 协议处理链
 */
public interface ProtocolHandlerChain {

	void fireRead(ProtocolContext ctx) throws Exception;

	void fireWrite(ProtocolContext ctx) throws Exception;

}
