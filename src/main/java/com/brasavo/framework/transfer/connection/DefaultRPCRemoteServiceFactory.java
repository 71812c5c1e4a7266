/*
 * Provides the default implementation of RPCRemoteServiceFactory's generic create method.
 */
package com.brasavo.framework.transfer.connection;

public class DefaultRPCRemoteServiceFactory implements RPCRemoteServiceFactory {

	@Override
	public <T> T create(Class<?> remoteInterface) {
		return null;
	}

}
