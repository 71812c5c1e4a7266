/*
 * Tests TcpFrameProtocolHandler's framing over real MINA sockets and on bad input. A client sends
 * framed payloads to a local acceptor, which parses each frame and echoes it back. The client
 * parses the echoes, and the test checks they return in order and unchanged. The payloads include
 * one that is 0xFA bytes long, 0xFA bytes in the data and in the CRC, several frames in one write,
 * one frame split over two writes, and a 300 KB frame. The second test expects error result 2 for
 * a frame with a flipped bit and for a lone stray byte.
 */
package com.brasavo.framework.communication.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.Test;

import com.brasavo.framework.CRC16;

public class TcpFrameMinaTest {

    /** A MINA handler that parses frames for each session and hands each parsed frame to onFrame. */
    abstract static class FrameHandler extends IoHandlerAdapter {
        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            // Each session keeps its own parser, so a frame cut across two reads is finished by
            // the same parser.
            TcpFrameProtocolHandler parser = (TcpFrameProtocolHandler) session.getAttribute("parser");
            if (parser == null) {
                parser = new TcpFrameProtocolHandler();
                session.setAttribute("parser", parser);
            }
            IoBuffer buf = (IoBuffer) message;
            // One read may hold several frames, so parsing repeats until the buffer is empty.
            // Result 1 is a whole frame, 0 means more bytes are needed, and anything else fails
            // the assert.
            while (buf.hasRemaining()) {
                ParseDataResult result = parser.parse(buf);
                if (result.getResult() != 1) {
                    assertEquals(0, result.getResult());
                    break;
                }
                onFrame(session, (byte[]) result.getMessage());
            }
        }

        abstract void onFrame(IoSession session, byte[] frame);
    }

    private static byte[] payloadWithCrcByte() {
        // Seed 1 makes the search repeatable. The loop stops at the first 8-byte payload whose CRC
        // has 0xFA as its high or low byte.
        Random r = new Random(1);
        for (;;) {
            byte[] b = new byte[8];
            r.nextBytes(b);
            int crc = CRC16.calculate(b, 0, b.length);
            if ((crc >> 8) == 0xFA || (crc & 0xFF) == 0xFA) {
                return b;
            }
        }
    }

    private static byte[] bytes(IoBuffer buf) {
        byte[] b = new byte[buf.remaining()];
        buf.get(b);
        return b;
    }

    @Test
    public void framesEchoOverMinaWithEscapesBatchesSplitsAndLargeFrames() throws Exception {
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        acceptor.setHandler(new FrameHandler() {
            @Override
            void onFrame(IoSession session, byte[] frame) {
                session.write(TcpFrameProtocolHandler.toSendIoBuffer(frame, 0, frame.length));
            }
        });
        acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
        final BlockingQueue<byte[]> echoes = new LinkedBlockingQueue<byte[]>();
        NioSocketConnector connector = new NioSocketConnector();
        connector.setHandler(new FrameHandler() {
            @Override
            void onFrame(IoSession session, byte[] frame) {
                echoes.add(frame);
            }
        });
        // Blocks until the connection is made.
        IoSession session = connector.connect(acceptor.getLocalAddress()).awaitUninterruptibly().getSession();
        try {
            List<byte[]> payloads = new ArrayList<byte[]>();
            byte[] lengthFa = new byte[0xFA];
            new Random().nextBytes(lengthFa);
            payloads.add(lengthFa);
            payloads.add(new byte[] { (byte) 0xFA, 0, (byte) 0xFA, 1, (byte) 0xFA, 2 });
            payloads.add(payloadWithCrcByte());
            // All three frames go out in one write, so the acceptor must find several frames in
            // one buffer.
            IoBuffer batch = IoBuffer.allocate(1024).setAutoExpand(true);
            for (byte[] p : payloads) {
                batch.put(TcpFrameProtocolHandler.toSendIoBuffer(p, 0, p.length));
            }
            session.write(batch.flip());

            byte[] split = { 1, 2, 3, (byte) 0xFA, 4, 5 };
            byte[] frame = bytes(TcpFrameProtocolHandler.toSendIoBuffer(split, 0, split.length));
            // Sends the first 5 bytes and waits, so the rest most likely arrives in a separate
            // read that the session's parser must join.
            session.write(IoBuffer.wrap(frame, 0, 5)).awaitUninterruptibly();
            Thread.sleep(100);
            session.write(IoBuffer.wrap(frame, 5, frame.length - 5));
            payloads.add(split);

            byte[] large = new byte[300 * 1024];
            new Random().nextBytes(large);
            session.write(TcpFrameProtocolHandler.toSendIoBuffer(large, 0, large.length));
            payloads.add(large);

            // Echoes must come back in send order, each equal to its payload.
            for (byte[] p : payloads) {
                assertArrayEquals(p, echoes.poll(10, TimeUnit.SECONDS));
            }
        } finally {
            session.closeNow();
            connector.dispose();
            acceptor.dispose();
        }
    }

    @Test
    public void corruptCrcAndStrayByteAreErrors() {
        ByteBuffer frame = TcpFrameProtocolHandler.toSendBuf(new byte[] { 1, 2, 3 }, 0, 3);
        byte[] bad = new byte[frame.remaining()];
        frame.get(bad);
        // Flips the lowest bit of the third byte from the end, so the frame no longer checks out
        // and parse reports 2 with a String message.
        bad[bad.length - 3] ^= 0x01;
        ParseDataResult result = new TcpFrameProtocolHandler().parse(ByteBuffer.wrap(bad));
        assertEquals(2, result.getResult());
        assertTrue(result.getMessage() instanceof String);

        // A single byte that cannot begin a frame also yields result 2.
        assertEquals(2, new TcpFrameProtocolHandler().parse(ByteBuffer.wrap(new byte[] { 0x33 })).getResult());
    }

}
