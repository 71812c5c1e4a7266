/*
 * Tests ParkingProtocolHandler's framing of messages into id-headed frames, their reassembly,
 * ACKs, resends and encryption. Two Peers bind multicast UDP endpoints on free local ports, each
 * with a chain of three handlers: an app handler that unwraps DeviceMessage into its payload, the
 * device framing handler and the root writer. The Peers exchange messages, and the test checks the
 * send callback's result. Other tests drive one framing handler directly: a write records its
 * frames, and the read helper feeds them back one at a time. The last test checks that frame id
 * fields survive encoding and flag changes.
 */
package com.brasavo.framework.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.udp.CommonUDPConfig;
import com.brasavo.framework.communication.udp.MulticastUdpEndpoint;
import com.brasavo.framework.communication.udp.MulticastUdpSocketHandle;
import com.brasavo.framework.communication.udp.UDPEndpoint;
import com.brasavo.framework.impl.HashTimeoutObjectPool;

public class ParkingProtocolTest {

	/**
	 * Shared by every Peer and by each directly driven handler in these tests.
	 */
	private static final TimeoutObjectPool pool = new HashTimeoutObjectPool(2);

	/** A device protocol with a 4-byte id head and 20 bytes a frame; frames are sent as datagrams. */
	static class DeviceProtocolHandler extends ParkingProtocolHandler {

		/**
		 * Holds each write's frames in write order, so a test can replay them into handleRead.
		 */
		final List<ByteBufferPacket[]> written = new ArrayList<ByteBufferPacket[]>();

		@Override
		protected Object getUniqueFrameKey(ParkingSocketAddress address, int id) {
			// The id is not part of the key, so all frames from one socket address, address and
			// device go into the same reassembly.
			return "frames:" + address.getSocketAddress() + ":" + address.getAddress() + ":" + address.getDevice();
		}

		@Override
		protected Object getAckKey(ParkingSocketAddress address, byte seq) {
			// Adds the port and seq, so each sequence number sent to a device port is acknowledged
			// separately.
			return "ack:" + address.getAddress() + ":" + address.getDevice() + ":" + address.getPort() + ":" + seq;
		}

		@Override
		protected int getSingleMaxDataLength() {
			// At 20 data bytes a frame, 50 bytes split into 20, 20 and 10, and 200 bytes into 10
			// frames.
			return 20;
		}

		@Override
		protected int getFrameHeadLength() {
			return 4;
		}

		@Override
		protected void handleFramePacket(ParkingDataFramePacket framesPacket, ProtocolContext ctx) {
			List<ParkingDataFrame> frames = framesPacket.getFrameList();
			// Wraps each frame's array slice as a packet addressed to the frames' socket address,
			// then makes the array the message that the chain passes on.
			ByteBufferPacket[] packets = new ByteBufferPacket[frames.size()];
			for (int i = 0; i < packets.length; i++) {
				ParkingDataFrame f = frames.get(i);
				packets[i] = new ByteBufferPacket(ByteBuffer.wrap(f.getByteArray(), f.getByteArrayOffset(), f.getByteArrayLength()),
						framesPacket.getSocketAddress());
			}
			written.add(packets);
			ctx.setMessage(packets);
		}
	}

	/** A message: a payload and its send.* attributes. */
	static class DeviceMessage extends SimpleAttributeHolder implements AppProtocolPacket {
		final ByteBuffer data;

		DeviceMessage(byte[] data, InetSocketAddress to) {
			this.data = ByteBuffer.wrap(data);
			ParkingSocketAddress target = new ParkingSocketAddress(to);
			// Fixed device fields for every test message, set on the target rather than on the
			// InetSocketAddress.
			target.setAddress((short) 7);
			target.setDevice((byte) 3);
			target.setPort((byte) 1);
			setAttribute("send.target.address", target);
		}
	}

	/** A top handler that hands the payload down and collects what arrives. */
	static class DeviceAppHandler extends AbstractProtocolHandler {
		final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();

		@Override
		protected boolean handleRead(ProtocolContext ctx) {
			// Copies the readable bytes out, so the queued array does not depend on the buffer's
			// later state.
			ByteBuffer buf = (ByteBuffer) ctx.getMessage();
			byte[] data = new byte[buf.remaining()];
			buf.get(data);
			received.add(data);
			return false;
		}

		@Override
		protected boolean handleWrite(ProtocolContext ctx) {
			// Messages of other types pass down unchanged.
			if (ctx.getMessage() instanceof DeviceMessage) {
				ctx.setMessage(((DeviceMessage) ctx.getMessage()).data);
			}
			// Returning true lets the write continue down the chain with the raw payload.
			return true;
		}
	}

	static class Peer {
		final DeviceAppHandler app = new DeviceAppHandler();
		final MulticastUdpEndpoint endpoint = new MulticastUdpEndpoint(pool);
		final int port;

		Peer(final int attempts, final int ackMills) throws Exception {
			// Binds port 0 to get a free port, releases it, and then binds the endpoint to that
			// number.
			DatagramSocket s = new DatagramSocket(0);
			port = s.getLocalPort();
			s.close();
			endpoint.bind(new CommonUDPConfig() {
				@Override
				public String getAcceptName() {
					return "parking_" + port;
				}

				@Override
				public int getAcceptPort() {
					return port;
				}

				@Override
				public ProtocolHandlerChain createProtocolHandlerChain(UDPEndpoint endpoint) {
					// The order is app handler, then framing handler, then root writer.
					ReadWriteProtocolHandlerChain chain = new ReadWriteProtocolHandlerChain();
					chain.appendNextProtocolHandler(app);
					chain.appendNextProtocolHandler(new DeviceProtocolHandler());
					chain.appendNextProtocolHandler(new RootWriteProtocolHandler());
					return chain;
				}

				@Override
				public int getReSendTimes() {
					return attempts;
				}

				@Override
				public int getACKTimeoutMills() {
					return ackMills;
				}

				@Override
				public String getJoinGroupAddress() {
					return null;
				}
			});
			// The handle for this port is cast so that the ACK wait can be set on it as well as in
			// the config.
			MulticastUdpSocketHandle handle = (MulticastUdpSocketHandle) endpoint.getCommunicationHandle(port);
			handle.setWaitAckTimeout(ackMills);
		}

		/** Sends and waits for the send callback: "completed", "timeout" or the exception. */
		Object send(byte[] data, int toPort, Integer attempts) throws Exception {
			DeviceMessage message = new DeviceMessage(data, new InetSocketAddress("127.0.0.1", toPort));
			// Per-message attempt count. The silent-peer test expects this value, not the
			// configured count, to set how many datagrams go out.
			message.setAttribute("send.attempt.times", attempts);
			final BlockingQueue<Object> result = new LinkedBlockingQueue<Object>();
			endpoint.getCommunicationHandle(port).send(message, new SendCallbackHandler() {
				@Override
				public void onSendCompleted(CommunicationHandle handle) {
					result.add("completed");
				}

				@Override
				public void onSendException(Throwable exception, CommunicationHandle handle) {
					result.add(exception);
				}

				@Override
				public void onSendTimeout(CommunicationHandle handle) {
					result.add("timeout");
				}
			});
			// Returns null if no callback arrives within 5 s, which then fails the caller's
			// assertEquals.
			return result.poll(5, TimeUnit.SECONDS);
		}
	}

	@Test
	public void singleAndMultiFrameMessagesArriveAndAreAcknowledged() throws Exception {
		Peer a = new Peer(1, 2000);
		Peer b = new Peer(1, 2000);
		try {
			byte[] small = { 1, 2, 3 };
			assertEquals("completed", a.send(small, b.port, 3));
			assertArrayEquals(small, b.app.received.poll(5, TimeUnit.SECONDS));

			byte[] large = new byte[200];
			new Random().nextBytes(large);
			assertEquals("completed", a.send(large, b.port, 3));
			assertArrayEquals(large, b.app.received.poll(5, TimeUnit.SECONDS));
			// Waits past the 2000 ms ACK timeout. Had the sender missed the ACK, it would have
			// resent, and a second copy would show up here.
			assertNull("a resent copy: the ACK was ignored", b.app.received.poll(2500, TimeUnit.MILLISECONDS));
		} finally {
			a.endpoint.shutdown();
			b.endpoint.shutdown();
		}
	}

	@Test
	public void missingAckResendsThenTimesOut() throws Exception {
		Peer a = new Peer(1, 200);
		// A plain socket that receives but never replies, so no ACK ever comes back.
		DatagramSocket silent = new DatagramSocket(0);
		silent.setSoTimeout(1500);
		try {
			// With 3 attempts and a 200 ms ACK wait each, the callback should report timeout well
			// within 5 s.
			assertEquals("timeout", a.send(new byte[] { 5 }, silent.getLocalPort(), 3));
			int datagrams = 0;
			try {
				for (;;) {
					silent.receive(new DatagramPacket(new byte[64], 64));
					datagrams++;
				}
			} catch (SocketTimeoutException end) {
			}
			// One datagram per attempt: the first send plus two resends.
			assertEquals(3, datagrams);
		} finally {
			silent.close();
			a.endpoint.shutdown();
		}
	}

	@Test
	public void outOfOrderFramesAreKeptOrDropped() throws Exception {
		DeviceProtocolHandler handler = new DeviceProtocolHandler();
		// Never started; it only gives the contexts a handle that carries the shared pool.
		MulticastUdpSocketHandle handle = new MulticastUdpSocketHandle("unstarted");
		handle.setTimeoutObjectPool(pool);
		byte[] data = new byte[50];
		new Random().nextBytes(data);
		ProtocolContext write = new ProtocolContext(handle, ByteBuffer.wrap(data));
		write.setAttribute("send.target.address", new ParkingSocketAddress(new InetSocketAddress("127.0.0.1", 9)));
		// No ACK is requested, so the write only records its frames.
		write.setAttribute("send.need.ack", false);
		handler.handleWrite(write);
		ByteBufferPacket[] frames = handler.written.get(0);
		assertEquals(3, frames.length);

		InetSocketAddress from = new InetSocketAddress("127.0.0.1", 10);
		// Frame 1 read before frame 0 is discarded, which is why it is read again at the end.
		assertFalse("a later frame before index 0 is dropped", read(handler, handle, frames[1], from).delivered);
		assertFalse(read(handler, handle, frames[0], from).delivered);
		// Frame 2 is held after frame 0 while frame 1 is still missing.
		assertFalse("a frame is missing", read(handler, handle, frames[2], from).delivered);
		Read last = read(handler, handle, frames[1], from);
		assertTrue("the missing frame completes the message", last.delivered);
		ByteBuffer whole = (ByteBuffer) last.ctx.getMessage();
		byte[] out = new byte[whole.remaining()];
		whole.get(out);
		assertArrayEquals(data, out);
		// The source address given to the read ends up inside the ParkingSocketAddress that the
		// handler sets.
		assertEquals(from, ((ParkingSocketAddress) last.ctx.getAttribute("receive.source.address")).getSocketAddress());
	}

	@Test
	public void encryptionThatLengthensTheDataIsFramedWhole() throws Exception {
		DeviceProtocolHandler handler = new DeviceProtocolHandler() {
			@Override
			protected ByteBuffer encrypt(ByteBuffer buffer) {
				ByteBuffer padded = ByteBuffer.allocate(buffer.remaining() + 16);
				// put fills 10 bytes. Moving to capacity and then flipping sets the limit to 26,
				// so 16 zero bytes follow the data.
				padded.put(buffer).position(padded.capacity());
				padded.flip();
				return padded;
			}
		};
		MulticastUdpSocketHandle handle = new MulticastUdpSocketHandle("unstarted");
		handle.setTimeoutObjectPool(pool);
		ByteBuffer data = ByteBuffer.wrap(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
		ProtocolContext write = new ProtocolContext(handle, data);
		write.setAttribute("send.target.address", new ParkingSocketAddress(new InetSocketAddress("127.0.0.1", 9)));
		write.setAttribute("send.need.ack", false);
		write.setAttribute("send.need.encrypt", true);
		handler.handleWrite(write);
		// encrypt's put reads its argument to the end, so position 0 here shows that the handler
		// passed encrypt a separate view of the buffer.
		assertEquals("the caller's buffer is left as it was", 0, data.position());
		ByteBufferPacket[] frames = handler.written.get(0);
		// The 26 encrypted bytes make a 20-byte frame and a 6-byte frame, where the 10 plain bytes
		// alone would fit one frame.
		assertEquals(2, frames.length);
		InetSocketAddress from = new InetSocketAddress("127.0.0.1", 10);
		assertFalse(read(handler, handle, frames[0], from).delivered);
		Read last = read(handler, handle, frames[1], from);
		assertTrue(last.delivered);
		ByteBuffer whole = (ByteBuffer) last.ctx.getMessage();
		byte[] out = new byte[whole.remaining()];
		whole.get(out);
		// Only encrypt is overridden, so the delivered message is expected to be the 10 data bytes
		// followed by 16 zero bytes.
		assertArrayEquals(Arrays.copyOf(data.array(), 26), out);
	}

	static class Read {
		ProtocolContext ctx;
		boolean delivered;
	}

	private static Read read(DeviceProtocolHandler handler, CommunicationHandle handle, ByteBufferPacket frame,
			InetSocketAddress from) throws Exception {
		Read r = new Read();
		// duplicate gives each read its own position, so a recorded frame can be read twice, as
		// frame 1 is.
		r.ctx = new ProtocolContext(handle, new ByteBufferPacket(frame.getByteBuffer().duplicate()));
		r.ctx.setAttribute("receive.source.address", from);
		// True means this frame completed a message and the context now holds that message.
		r.delivered = handler.handleRead(r.ctx);
		return r;
	}

	@Test
	public void frameIdCarriesEveryField() {
		ParkingProtocol p = ParkingProtocol.getInstance();
		// The asserts below show where the arguments land: 0xC0 as dir, 2 as priority, 200 as
		// address, 6 as device and 3 as port.
		int id = p.generateId(1, 1, 0xC0, 2, 200, 6, 3, 1, 4, 1);
		assertEquals(0xC0, p.getDir(id));
		assertEquals(2, p.getPriority(id));
		assertEquals(200, p.getAddress(id));
		assertEquals(6, p.getDevice(id));
		assertEquals(3, p.getPort(id));
		assertTrue(p.isNeedACK(id) && p.isBroadcast(id) && !p.isACK(id) && !p.isComeFromPC(id));
		// Setting the single-frame bit after the end bit leaves the id not multi-frame.
		assertFalse(p.isMutiFrame(p.setSingleFrame(p.setEndMultiFrameBit(id))));
		assertTrue(p.isMutiFrame(p.setNonendMultiFrameBit(id)) && !p.isEndFrame(p.setNonendMultiFrameBit(id)));
		assertTrue(p.isEndFrame(p.setEndMultiFrameBit(id)));
		// The frame bits leave other fields, such as the address, unchanged.
		assertEquals(200, p.getAddress(p.setEndMultiFrameBit(id)));
		// An id whose arguments are all zero except the three location ones is expected to read as
		// an ACK.
		assertTrue(p.isACK(p.generateId(0, 0, 0, 0, 1, 1, 1, 0, 0, 0)));
	}

}
