/*
 * Builds a dynamic proxy for FrameworkContext that answers getWorkThreadPool with the given pool.
 * Any other call throws UnsupportedOperationException named after the method. This includes
 * toString, equals and hashCode, which the proxy also routes to the handler.
 */
package com.brasavo.framework;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;

/**
 * Makes a FrameworkContext whose only used member is the work thread pool.
 */
public class TestContexts {

	public static FrameworkContext frameworkContext(final ExecutorService workPool) {
		return (FrameworkContext) Proxy.newProxyInstance(TestContexts.class.getClassLoader(),
				new Class<?>[] { FrameworkContext.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getWorkThreadPool")) {
							return workPool;
						}
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

}
