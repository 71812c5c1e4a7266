package com.brasavo.framework.communication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 读写处理链：写按添加顺序执行，读按相反顺序执行，遇到返回false的处理器停止。
 */
public class ReadWriteProtocolHandlerChain implements ProtocolHandlerChain {

	/**
	 * Copy-on-write lets handlers be appended while the chain runs; a write pass in progress
	 * iterates the snapshot taken when it began.
	 */
	private final List<AbstractProtocolHandler> handlers = new CopyOnWriteArrayList<AbstractProtocolHandler>();

	public void appendNextProtocolHandler(AbstractProtocolHandler handler) {
		handlers.add(handler);
	}

	@Override
	public void fireRead(ProtocolContext ctx) throws Exception {
		// With A, B and C appended, writes go A, B, C and reads go C, B, A, so the handler
		// appended last sees received data first.
		for (int i = handlers.size() - 1; i >= 0; i--) {
			if (!handlers.get(i).handleRead(ctx)) {
				return;
			}
		}
	}

	@Override
	public void fireWrite(ProtocolContext ctx) throws Exception {
		for (AbstractProtocolHandler handler : handlers) {
			if (!handler.handleWrite(ctx)) {
				return;
			}
		}
	}

}
