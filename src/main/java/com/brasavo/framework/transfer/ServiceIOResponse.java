/*
 * Sends replies for one received message back over its DataConnection, and every reply built here
 * carries the id of that message. doResponse either sends the data at once or, when handed an
 * OperationFuture, registers a listener that sends the future's result once it completes.
 * Cancellation, an exception, a null result or a timeout are each turned into an error map
 * instead. The wait limit comes from the per-thread value in WaitResultTimeout, which is consumed
 * on use and defaults to 15000 ms. Failures that happen after doResponse has returned are logged
 * rather than thrown.
 */
package com.brasavo.framework.transfer;

import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.transfer.connection.WaitResultTimeout;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ServiceIOResponse implements IOResponse {
    /**
     * Supplies the request factory, sign key, crypto and transport used for every reply.
     */
    private DataConnection connection;

    /**
     * Id of the message being answered; it is passed into every DataRequest built by doResponse0.
     */
    private String msgId;

    public ServiceIOResponse(DataConnection connection, String msgId) {
        this.connection = connection;
        this.msgId = msgId;
    }

    /**
     * Builds the frame, serializes it with the connection's sign key and crypto, and hands it to
     * directSend; build or serialize errors propagate as IOException, while send failures reported
     * through the callback are only logged.
     */
    protected void doResponse0(final String cmd, Object data) throws IOException {
        DataRequest protocol = connection.createDataRequest(cmd, msgId, data);
        String sendString = protocol.toSendString(connection.getSignKey(), connection.getCrypto());
        this.connection.directSend(sendString, new SendCallback() {
            @Override
            public void onSendComplete() {}
            @Override
            public void onSendException(Throwable e) {
                LogUtil.getLog().warn("Send data exception: " + e);
            }
        });
    }

    @SuppressWarnings("rawtypes")
    protected void handleOperationFuture(final String cmd, OperationFuture<?> operationFuture) {
        // Reads the per-thread wait on the thread that calls doResponse and clears it, so a value
        // set there applies to this one future; a stored 0 or negative value falls back to 15000
        // ms.
        long waitMills = WaitResultTimeout.getAndRemove(15000);
        if (waitMills <= 0) {
            waitMills = 15000;
        }
        operationFuture.addCompleteListener(new OperationFuture.CompleteListener() {
            @Override
            public void operationComplete(OperationFuture future) {
                // Checks run in order: cancelled gives 501, an exception gives 500, a null result
                // gives 502, and otherwise the result itself is sent.
                if (future.isCancelled()) {
                    doResponseX(new ResultResponseMap("501", "operation canceled"));
                } else {
                    if (future.getException() != null) {
                        LogUtil.getLog().warn("Service: " + cmd + " Asynchronous processing result returns an exception", future.getException());
                        doResponseX(new ResultResponseMap("500", "Internal business processing exception"));
                    } else {
                        if (future.getResult() == null) {
                            LogUtil.getLog().warn("Service: " + cmd + " Asynchronous processing result returns NULL");
                            doResponseX(new ResultResponseMap("502", "Asynchronous processing business return null"));
                        } else {
                            doResponseX(future.getResult());
                        }
                    }
                }
            }
            @Override
            public void waitCompleteTimeout() {
                LogUtil.getLog().warn("Service: " + cmd + " Asynchronous processing result timeout");
                doResponseX (new ResultResponseMap("501", "Asynchronous processing business timeout"));
            }

            // Runs inside the listener where no caller can receive an exception, so any send error
            // is logged and dropped.
            private void doResponseX(Object obj) {
                try {
                    doResponse0(cmd, obj);
                } catch (Throwable e) {
                    LogUtil.getLog().warn("Response: " + cmd + ", Excption!" + e.getMessage());
                }
            }
        }, waitMills, TimeUnit.MILLISECONDS);
    }

    @Override
    public void doResponse(final String cmd, Object data) throws IOException {
        // Futures are answered later by the listener; any other data is sent synchronously and may
        // throw IOException.
        if (data instanceof OperationFuture) {
            // 异步调用
            handleOperationFuture(cmd, (OperationFuture<?>)data);
        } else{
            doResponse0(cmd, data);
        }
    }
}
