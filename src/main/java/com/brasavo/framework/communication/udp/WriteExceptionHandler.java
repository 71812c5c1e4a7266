/*
 * Deprecated callback contract that takes the communication handle and the throwable from a failed
 * write.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.communication.CommunicationHandle;

@Deprecated
public interface WriteExceptionHandler {

    void onWriteExceptionHandler(CommunicationHandle handle, Throwable e);
}
