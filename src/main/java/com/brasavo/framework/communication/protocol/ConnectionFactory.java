/*
 * Opens a connection to a remote socket address, from which requests are then created.
 */
package com.brasavo.framework.communication.protocol;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * 远程连接工厂
 */
public interface ConnectionFactory {

	RemoteConnection createConnection(SocketAddress remoteAddress) throws IOException;

}
