/*
 * Connects the TCP framing to the application protocol. Reads take the raw ByteBuffer from the
 * context, split it into frames with a TcpFrameProtocolHandler and pass each payload to a
 * TcpActionProtocolHandler. Writes go the other way: an HMPAppPacket is encoded by the action
 * handler and then framed. The frame parser keeps partial frames between reads, so its state
 * belongs to this handler instance.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.ByteArrayPacket;
import com.brasavo.framework.communication.ByteBufferPacket;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * TCP 数据处理
 * 
 */
public class TcpProtocolHandler extends AbstractProtocolHandler {

    /**
     * Keeps partial-frame state across handleRead calls, so the bytes of one frame may arrive in
     * several reads.
     */
    private TcpFrameProtocolHandler protocol = new TcpFrameProtocolHandler();

    // 协议层的处理handler
    private TcpActionProtocolHandler actionProtocolHandler;

    public TcpProtocolHandler(HMPResponseSenderFactory responseFactory,
            ServiceActionManager serviceActionManager, CryptoFactory crypto) {
        this.actionProtocolHandler = new TcpActionProtocolHandler(responseFactory,
                serviceActionManager, crypto);
    }

    @Override
    protected boolean handleRead(ProtocolContext ctx) throws Exception {
        ByteBuffer buf = (ByteBuffer) ctx.getMessage();
        if (buf != null && buf.hasRemaining()) {
            SocketAddress receiveAddress = (SocketAddress) ctx
                    .getAttribute("receive.source.address");
            // parse returns after each complete frame, so this loop calls it again to drain
            // further frames from the same buffer. A result of 0 means the buffer ran out in the
            // middle of a frame.
            while (buf.hasRemaining()) {
                ParseDataResult result = this.protocol.parse(buf);
                if (result.getResult() == 0) {
                    break;
                } else if (result.getResult() == 1) {
                    byte[] data = (byte[]) result.getMessage();
                    actionProtocolHandler.handleRead(data, receiveAddress,
                            ctx.getCommunicationHandle().getLocalAddress(), ctx
                                    .getCommunicationHandle().getLogger(), ctx
                                    .getCommunicationHandle().getTimeoutObjectPool());
                } else {
                    // A framing error aborts the read, with the sender's address in the message.
                    throw new IOException(receiveAddress + "-->Parsing error! "
                            + result.getMessage());
                }
            }
            return false;
        } else {
            return false;
        }
    }

    private static final Integer ATTEMPT_TIMES = Integer.valueOf(1);

    @Override
    protected boolean handleWrite(ProtocolContext ctx) throws Exception {

        Object message = ctx.getMessage();
        if (message == null) {
            return false;
        } else if (message instanceof HMPAppPacket) {
            HMPAppPacket appPacket = (HMPAppPacket) ctx.getMessage();
            ByteBuffer buffer = actionProtocolHandler.handleWrite(appPacket, ctx
                    .getCommunicationHandle().getTimeoutObjectPool());

            // The action handler encodes the application packet first, then framing adds the head,
            // length, CRC and tail around it.
            buffer = this.protocol.handleWrite(buffer);
            // Records a single send attempt and drops any acknowledgement key left on the context
            // before the framed bytes replace the message.
            ctx.setAttribute("send.attempt.times", TcpProtocolHandler.ATTEMPT_TIMES);
            if (ctx.getAttribute("send.ack.key") != null) {
                ctx.removeAttribute("send.ack.key");
            }
            ByteArrayPacket[] sendPackets = new ByteArrayPacket[] { new ByteBufferPacket(buffer) };
            ctx.setMessage(sendPackets);
            return true;
        } else {
            // Messages of any other type are left unchanged.
            return true;
        }
    }

}
