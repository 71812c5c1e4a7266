/*
 * Creates an object for a given interface class, typed by the caller.
 */
package com.brasavo.framework.transfer.connection;

public interface RPCRemoteServiceFactory {

	public <T> T create(Class<?> clazz);
}
