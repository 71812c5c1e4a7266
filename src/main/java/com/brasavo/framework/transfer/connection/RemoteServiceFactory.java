/*
 * Returns the service implementation registered under a service name.
 */
package com.brasavo.framework.transfer.connection;

public interface RemoteServiceFactory {

	public <T extends RemoteService> T getReomteService(String serviceName);
}
