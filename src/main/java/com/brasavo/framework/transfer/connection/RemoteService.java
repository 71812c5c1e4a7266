/*
 * Marker for service interfaces that can be passed to RemoteServiceRegister.
 */
package com.brasavo.framework.transfer.connection;

public interface RemoteService {
}
