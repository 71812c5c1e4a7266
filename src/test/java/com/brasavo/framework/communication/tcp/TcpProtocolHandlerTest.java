/*
 * Checks the TCP protocol handler in memory, with two PipeHandles wired to each other as peers
 * instead of sockets. Each handle runs a chain that starts with a TcpProtocolHandler, built from
 * an HMP response factory, an action manager and AES crypto, followed by a
 * RootWriteProtocolHandler. The first test sends a request, checks that the echoed reply reaches
 * the callback, and checks that an action with no handler times out. The second test captures the
 * client's raw frames, puts a bad frame in front of them, and feeds the whole stream to the server
 * in one buffer.
 */
package com.brasavo.framework.communication.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.PipeHandle;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;
import com.brasavo.framework.communication.protocol.hmp.HMPSender;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.SymmetricCryptoFactory;
import com.brasavo.framework.communication.SymmetricKeyGetter;
import com.brasavo.framework.impl.HashTimeoutObjectPool;

import javax.crypto.spec.SecretKeySpec;
import java.security.Key;

public class TcpProtocolHandlerTest {

    /**
     * One pool is shared by every handle built here, including the frame-capturing peer in the
     * second test.
     */
    private final TimeoutObjectPool pool = new HashTimeoutObjectPool(2);

    private PipeHandle handle(int port, HMPServiceActionManager manager) {
        // The response factory is created before its PipeHandle exists, so it reads the handle
        // through this one-slot array, which is filled after construction; replies therefore leave
        // through the handle that received the request.
        final PipeHandle[] self = new PipeHandle[1];
        ReadWriteProtocolHandlerChain chain = new ReadWriteProtocolHandlerChain();
        chain.appendNextProtocolHandler(new TcpProtocolHandler(new HMPResponseSenderFactory() {
            @Override
            public ResponseSender createResponseSender(HMPAppPacket receiverPacket) throws IOException {
                return new HMPSender(self[0], receiverPacket);
            }
        }, manager, new SymmetricCryptoFactory(new SymmetricKeyGetter() {
            @Override
            public Key getKey() {
                // Every handle builds a key spec from the same 16 bytes, so client and server use
                // equal keys.
                return new SecretKeySpec(new byte[16], "AES");
            }
        })));
        chain.appendNextProtocolHandler(new RootWriteProtocolHandler());
        self[0] = new PipeHandle(port, pool, chain);
        return self[0];
    }

    /**
     * Returns the Receiver of the reply, "timeout", "wrong id", or null when no callback fires
     * within 5 seconds.
     */
    private Object request(PipeHandle client, String action, final long waitMills) throws Exception {
        HMPSender request = new HMPSender(client);
        request.setRequestActionName(action);
        request.setHeader("name", "停车 & co");
        request.setSendData(new byte[] { (byte) 0xFA, 1, 2 });
        final BlockingQueue<Object> result = new LinkedBlockingQueue<Object>();
        final int id = request.doRequest(null, new ReceiveCallback() {
            @Override
            public void doReceiver(Receiver receiver, int sendId) {
                // A send id of 0 is stored as a string, so the caller's cast or comparison fails
                // on it.
                result.add(sendId == 0 ? "wrong id" : receiver);
            }

            @Override
            public void onWaitTimeout() {
                result.add("timeout");
            }

            @Override
            public long getWaitTimeoutMills() {
                return waitMills;
            }
        });
        // The 5-second poll is far longer than the 300 ms waits the tests pass, which leaves the
        // timeout callback time to fire.
        Object r = result.poll(5, TimeUnit.SECONDS);
        assertTrue(id != 0);
        return r;
    }

    @Test
    public void requestReachesActionAndResponseReachesCallback() throws Exception {
        HMPServiceActionManager manager = new HMPServiceActionManager();
        manager.register("/hello", new ServiceAction() {
            @Override
            public void service(Receiver request) throws Exception {
                ResponseSender response = request.createResponse();
                response.setHeader("echo", request.getHeaderValue("name"));
                response.setSendData(request.getData(), request.getDataOffset(), request.getDataLength());
                response.doResponse(null, null);
            }
        });
        PipeHandle server = handle(1, manager);
        PipeHandle client = handle(2, new HMPServiceActionManager());
        // The pipes deliver to each other only through these peer fields, so both directions must
        // be set before the first request.
        server.peer = client;
        client.peer = server;

        Receiver reply = (Receiver) request(client, "/hello", 300);
        // As asserted, the reply's action name is the request's name with ".response" appended.
        assertEquals("/hello.response", reply.getActionName());
        assertEquals("停车 & co", reply.getHeaderValue("echo"));
        assertEquals(3, reply.getDataLength());
        // The payload's first byte, 0xFA, is negative as a Java byte, so it has to come back
        // unchanged.
        assertEquals((byte) 0xFA, reply.getData()[reply.getDataOffset()]);

        // No action is registered for /nobody, so no reply comes and the callback reports a
        // timeout after 300 ms.
        assertEquals("timeout", request(client, "/nobody", 300));
    }

    @Test
    public void badFrameAndFailingActionWithoutLoggerLeaveTheNextFrame() throws Exception {
        final CountDownLatch ok = new CountDownLatch(1);
        HMPServiceActionManager manager = new HMPServiceActionManager();
        manager.register("/boom", new ServiceAction() {
            @Override
            public void service(Receiver request) throws Exception {
                throw new IllegalStateException("boom");
            }
        });
        manager.register("/ok", new ServiceAction() {
            @Override
            public void service(Receiver request) throws Exception {
                ok.countDown();
            }
        });
        PipeHandle server = handle(1, manager);
        // With no logger, the exception thrown by /boom must still be handled without stopping the
        // stream.
        server.setLogger(null);
        PipeHandle client = handle(2, new HMPServiceActionManager());
        final ByteArrayOutputStream wire = new ByteArrayOutputStream();
        client.peer = new PipeHandle(1, pool, null) {
            @Override
            protected void handleLocalReceivedPacket(Object packet, SocketAddress source) {
                ByteBuffer frame = (ByteBuffer) packet;
                // Only the bytes from position to limit are copied, shifted by arrayOffset, so a
                // buffer that is a slice of a larger array is read correctly.
                wire.write(frame.array(), frame.arrayOffset() + frame.position(), frame.remaining());
            }
        };
        // These three bytes are framed but never pass through the crypto step, and they are
        // written first so the server meets them before any real request.
        ByteBuffer undecryptable = TcpFrameProtocolHandler.toSendBuf(new byte[] { 1, 2, 3 }, 0, 3);
        wire.write(undecryptable.array(), undecryptable.arrayOffset() + undecryptable.position(), undecryptable.remaining());
        for (String action : new String[] { "/boom", "/ok" }) {
            HMPSender request = new HMPSender(client);
            request.setRequestActionName(action);
            // Null callbacks are enough, because the test only needs the frames to be written to
            // the wire.
            request.doRequest(null, null);
        }
        // The bad frame, /boom and /ok arrive in a single buffer, so the handler has to split the
        // frames itself and keep going after each failure.
        server.receive(ByteBuffer.wrap(wire.toByteArray()), client.getLocalAddress());
        // The latch opens only if /ok was served after both earlier failures.
        assertTrue(ok.await(5, TimeUnit.SECONDS));
    }

}
