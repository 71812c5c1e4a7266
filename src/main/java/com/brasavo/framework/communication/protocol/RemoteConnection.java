/*
 * Connection to a remote peer that produces request senders.
 */
package com.brasavo.framework.communication.protocol;

import java.io.IOException;

/**
 * 远程连接
 */
public interface RemoteConnection {

	RequestSender createRequest() throws IOException;

}
