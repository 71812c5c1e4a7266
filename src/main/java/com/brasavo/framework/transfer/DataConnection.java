/*
 * Sends protocol requests and hands back the reply through a future or a callback, waiting up to a
 * timeout given in milliseconds.
 */
package com.brasavo.framework.transfer;

import com.brasavo.framework.OperationFuture;

import java.io.IOException;

public interface DataConnection extends DataRequestFactory,SecurityGetter{
	OperationFuture<DataResponse> send(DataRequest dataRequest, long waitResponseTimeout) throws IOException;
	OperationFuture<DataResponse> send(DataRequest dataRequest) throws IOException;
	void send(DataRequest dataRequest, DataResponseCallback responseCallback) throws IOException;
	void send(DataRequest dataRequest, DataResponseCallback responseCallback, long waitResponseTimeout) throws IOException;
	/**
	 * DefaultDataConnection.send calls this with the string already signed and, if set up,
	 * encrypted; write failures come back through sendCallback.
	 */
	void directSend(String sendString,SendCallback sendCallback) throws IOException;
}
