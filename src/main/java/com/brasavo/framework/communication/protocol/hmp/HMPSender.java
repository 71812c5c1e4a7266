/*
 * Builds and sends an HMP request, or a reply to a received message, through a
 * CommunicationHandle. A sender built from a Receiver takes the request's action name with
 * ".response" added and its transfer session id. doResponse also copies the request's send id and
 * addresses so the reply goes back to the peer. doSend allows only one send at a time per
 * instance. It hands the packet to the handle and clears the busy flag in every send callback.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.CommunicationHandle;
import com.brasavo.framework.communication.SendCallbackHandler;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class HMPSender extends HMPAppPacket implements ResponseSender, RequestSender {

    /**
     * The received message being answered; it stays null for a sender that only makes requests.
     */
    private Receiver receiver;

    private CommunicationHandle handle;

    private static final String RESPONSE_SUFFIX = ".response";

    /**
     * Set while a send is in progress; it blocks a second doSend until one of the send callbacks
     * clears it.
     */
    private AtomicBoolean sending = new AtomicBoolean(false);

    public HMPSender(CommunicationHandle handle) {
        this(handle, null);
    }

    public HMPSender(CommunicationHandle handle, Receiver receiver) {
        this.handle = handle;
        this.receiver = receiver;
        if (receiver != null) {
            setResponseActionName();
            Object sessionIdObj = receiver.getAttribute("transfer.session.id");
            if (sessionIdObj != null) {
                setAttribute("transfer.session.id", sessionIdObj);
            }
        }
    }

    /**
     * "user.login" becomes "user.login.response", a name already ending in ".response" is kept,
     * and a null name becomes ".response".
     */
    private void setResponseActionName() {
        if (receiver != null) {
            String actionName = receiver.getActionName();

            if (actionName == null)
                actionName = "";

            if (!actionName.endsWith(RESPONSE_SUFFIX)) {
                actionName = new StringBuilder(actionName).append(RESPONSE_SUFFIX).toString();
            }

            setActionName(actionName);
        }
    }

    @Override
    public void setRequestActionName(String actionName) {
        setActionName(actionName);
    }

    @Override
    public String getRequestActionName() {
        return getActionName();
    }

    @Override
    public int doRequest(final SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException {
        // Marks the packet as a request; an empty action name is rejected before anything is sent.
        setResponse(false);
        if (this.getRequestActionName() == null || this.getRequestActionName().length() == 0) {
            throw new IOException("ActionName is NULL!");
        }
        return doSend(sendCallback, receiveCallback);
    }

    @Override
    public int doResponse(final SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException {
        // Without a receiver there is no peer or request to answer, so an IOException is thrown.
        if (receiver != null) {
            setResponse(true);
            if (this.getActionName() == null) {
                setResponseActionName();
            }
            // Echoes the request's send id and uses its remote and local addresses, so the reply
            // goes back to the requester over the same local endpoint.
            this.setRemoteSendId(receiver.getRemoteSendId());
            setRemoteAddress(receiver.getRemoteAddress());
            setLocalAddress(receiver.getLocalAddress());
            return doSend(sendCallback, receiveCallback);
        } else {
            throw new IOException("receiver is null! can not response!");
        }
    }

    protected int doSend(final SendCallback sendCallback, ReceiveCallback receiveCallback) throws IOException {
        // compareAndSet lets only one caller through; a concurrent or repeated call gets the
        // IOException below.
        if (sending.compareAndSet(false, true)) {
            // Each send, including a resend of this same object, takes a fresh id from IDSEQ.
            int id = IDSEQ.incrementAndGet();
            setSendId(id);
            setReceiveCallback(receiveCallback);

            // HMPFrameProtocolHandler.handleWrite reads this key as the target address of every
            // frame; it is left unset when no remote address is known.
            SocketAddress address = this.getRemoteAddress();
            if (address != null)
                setAttribute("send.target.address", address);

            // Each callback clears the busy flag before notifying sendCallback, so the callback
            // may start the next send on this sender.
            handle.send(this, new SendCallbackHandler() {

                @Override
                public void onSendTimeout(CommunicationHandle handle) {
                    sending.set(false);
                    if (sendCallback != null)
                        sendCallback.onException(new TimeoutException("send timeout!"));
                }

                @Override
                public void onSendException(Throwable exception, CommunicationHandle handle) {
                    sending.set(false);
                    if (sendCallback != null)
                        sendCallback.onException(exception);
                }

                @Override
                public void onSendCompleted(CommunicationHandle handle) {
                    sending.set(false);
                    if (sendCallback != null)
                        sendCallback.onCompleted();
                }

            });

            // The id is returned once handle.send returns; the outcome is reported later through
            // sendCallback.
            return id;

        } else {
            throw new IOException("Sending incomplete! Please call this method later. Whether it is completed or not can be judged by onException() and onCompleted() of sendCallback!");
        }

    }

}
