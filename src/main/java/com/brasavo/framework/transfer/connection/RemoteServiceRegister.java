/*
 * Registers a service interface under a name with its implementation factory.
 */
package com.brasavo.framework.transfer.connection;

public interface RemoteServiceRegister {

	public void registService(Class<? extends RemoteService> remoteServiceClass,String serviceName,RemoteServiceFactory factory);
}
