/*
 * Notifies the owner of a handle after the handle binds and after it unbinds its port.
 */
package com.brasavo.framework.communication.udp;

public interface GrizzlyUDPCommunicationHandleCallback
{
    public void onStarted(GrizzlyUDPCommunicationHandle localCommunicationHandle, int bindPort);

    public void onStopped(GrizzlyUDPCommunicationHandle localCommunicationHandle, int bindPort);
}
