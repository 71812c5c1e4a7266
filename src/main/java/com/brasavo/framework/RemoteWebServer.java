/*
 * Contract for a remote server: its connection state, a name, and three calls that each take a
 * parameter map and an int timeout.
 */
package com.brasavo.framework;

import java.util.Map;

public interface RemoteWebServer {

	boolean isConnected();

	String getServerName();

	<T> T doCloudPay(Map<?, ?> params, int timeOut);

	String doCloudScanPay(Map<?, ?> params, int timeOut);

	String doCloudCancelScanOrder(Map<?, ?> params, int timeOut);

}
