/*
 * Runs real Grizzly UDP endpoints on loopback: before each test a server with an echoing /test
 * action and a client with no actions are bound and started, and after each test both are shut
 * down. The tests cover a 5000-byte echo, timeouts, encryption,
 * stop/start/restart/unbind/shutdown, and a start that fails partway. The static freePort,
 * canBind, request and pool are package-visible, and UdpChainsTest imports them.
 */
package com.brasavo.framework.communication.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.impl.HashTimeoutObjectPool;

/**
 * The server and client of UDPTestServer/UDPTestClient in one JVM, on free loopback ports.
 */
public class HmpUdpTest {

	/**
	 * Static so that the helpers and UdpChainsTest can share it.
	 */
	static final TimeoutObjectPool pool = new HashTimeoutObjectPool(2);

	/**
	 * The server and the extra endpoints that later tests build all use this same manager.
	 */
	private final HMPServiceActionManager manager = new HMPServiceActionManager();
	private GrizzlyUDPEndpoint server;
	private GrizzlyUDPEndpoint client;
	private int serverPort;
	private int clientPort;

	@Before
	public void start() throws Exception {
		serverPort = freePort();
		clientPort = freePort();
		// The echo copies header "a" and the payload slice back into a response sent through the
		// request's own createResponse.
		manager.register("/test", new ServiceAction() {
			@Override
			public void service(Receiver request) throws Exception {
				ResponseSender sender = request.createResponse();
				sender.setHeader("a", request.getHeaderValue("a"));
				sender.setSendData(request.getData(), request.getDataOffset(), request.getDataLength());
				sender.doResponse(null, null);
			}
		});
		server = new GrizzlyUDPEndpoint(pool);
		// Configuration has to be bound before start opens the port.
		server.bind(new DefaultUDPConfig(serverPort, manager));
		server.start();
		client = new GrizzlyUDPEndpoint(pool);
		client.bind(new DefaultUDPConfig(clientPort, new HMPServiceActionManager()));
		client.start();
	}

	@After
	public void stop() throws IOException {
		server.shutdown();
		client.shutdown();
	}

	/**
	 * Binding port 0 lets the system choose a free port; the socket is closed at once so that an
	 * endpoint can bind the number.
	 */
	static int freePort() throws IOException {
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Grizzly closes an unbound channel on its selector thread, so the port frees shortly after. */
	static boolean canBind(int port) throws InterruptedException {
		// Tries 40 times with 50 ms pauses, so it gives up after about two seconds of the port
		// staying busy.
		for (int i = 0; i < 40; i++) {
			try {
				new DatagramSocket(port).close();
				return true;
			} catch (IOException busy) {
				Thread.sleep(50);
			}
		}
		return false;
	}

	/** Sends one request and waits for its outcome: the reply, "timeout" or the send error. */
	static Object request(UDPEndpoint from, int fromPort, int toPort, String action, byte[] data, final long waitMills)
			throws Exception {
		return request(from, fromPort, toPort, action, data, waitMills, false);
	}

	static Object request(UDPEndpoint from, int fromPort, int toPort, String action, byte[] data, final long waitMills,
			boolean needEncrypt) throws Exception {
		RequestSender request = new UDPRemoteConnectionFactory(fromPort, from)
				.createConnection(new InetSocketAddress("127.0.0.1", toPort)).createRequest();
		request.setRequestActionName(action);
		request.setNeedEncrypt(needEncrypt);
		// A value with non-ASCII characters and & and = checks that headers are carried without
		// damage.
		request.setHeader("a", "中 1&2=3");
		request.setSendData(data, 0, data.length);
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicReference<Object> result = new AtomicReference<Object>();
		// Whichever callback fires first stores the outcome and opens the latch; onCompleted does
		// nothing because a send that succeeds still ends in a reply or a timeout.
		request.doRequest(new SendCallback() {
			@Override
			public void onException(Throwable exception) {
				result.set(exception);
				done.countDown();
			}

			@Override
			public void onCompleted() {
			}
		}, new ReceiveCallback() {
			@Override
			public void doReceiver(Receiver receiver, int sendId) {
				result.set(receiver);
				done.countDown();
			}

			@Override
			public void onWaitTimeout() {
				result.set("timeout");
				done.countDown();
			}

			@Override
			public long getWaitTimeoutMills() {
				return waitMills;
			}
		});
		// A 15-second limit stops a missing callback from hanging the test.
		assertTrue(done.await(15, TimeUnit.SECONDS));
		return result.get();
	}

	private void assertEcho() throws Exception {
		byte[] data = new byte[5000];
		new Random().nextBytes(data);
		Receiver reply = (Receiver) request(client, clientPort, serverPort, "/test", data, 5000);
		assertEquals("/test.response", reply.getActionName());
		assertEquals("中 1&2=3", reply.getHeaderValue("a"));
		// Only the slice from offset to offset plus length is compared, because the reply's
		// backing array can be larger than the payload.
		assertArrayEquals(data, Arrays.copyOfRange(reply.getData(), reply.getDataOffset(),
				reply.getDataOffset() + reply.getDataLength()));
	}

	@Test
	public void requestGetsItsMultiFrameEcho() throws Exception {
		assertEcho();
		// The second exchange shows that the endpoints still work after a finished request.
		assertEcho();
	}

	@Test
	public void unknownActionAndMissingReplyTimeOut() throws Exception {
		long t = System.currentTimeMillis();
		assertEquals("timeout", request(client, clientPort, serverPort, "/nobody", new byte[10], 300));
		// The elapsed time checks that the reply was waited for at least waitMills before the
		// timeout.
		assertTrue(System.currentTimeMillis() - t >= 300);
	}

	@Test
	public void needEncryptHidesTheRequestFromPeersWithAnotherKey() throws Exception {
		// A raw socket takes the server's place, so the exact datagram the client sends can be
		// inspected.
		DatagramSocket wire = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try {
			// Without a receive timeout, a frame that never comes would block the test forever.
			wire.setSoTimeout(10000);
			RequestSender request = new UDPRemoteConnectionFactory(clientPort, client)
					.createConnection(new InetSocketAddress("127.0.0.1", wire.getLocalPort())).createRequest();
			request.setRequestActionName("/test");
			request.setNeedEncrypt(true);
			request.doRequest(null, null);
			DatagramPacket frame = new DatagramPacket(new byte[2048], 2048);
			wire.receive(frame);
			// ISO-8859-1 turns each byte into one char, so this searches the raw datagram bytes
			// for the action name.
			assertFalse(new String(frame.getData(), 0, frame.getLength(), "ISO-8859-1").contains("/test"));
		} finally {
			wire.close();
		}
		byte[] data = { 1, 2, 3 };
		// With encryption on, the real server still decodes the request and echoes the three
		// bytes.
		assertEquals(3, ((Receiver) request(client, clientPort, serverPort, "/test", data, 5000, true)).getDataLength());

		GrizzlyUDPEndpoint other = new GrizzlyUDPEndpoint(pool);
		int otherPort = freePort();
		// This endpoint is given an explicit AES key of its own, so an encrypted request from the
		// client gets no reply and the 1-second wait ends in "timeout".
		other.bind(new DefaultUDPConfig("other", otherPort, manager, new SecretKeySpec("another-aes-key!".getBytes(), "AES")));
		other.start();
		try {
			assertEquals("timeout", request(client, clientPort, otherPort, "/test", data, 1000, true));
		} finally {
			other.shutdown();
		}
	}

	@Test
	public void endpointLifeCycle() throws Exception {
		// After stop the handle is gone and the port can be bound, and start binds it again for
		// the echo that follows.
		server.stop();
		assertNull(server.getCommunicationHandle(serverPort));
		assertTrue(canBind(serverPort));
		server.start();
		assertEcho();

		final CountDownLatch restarted = new CountDownLatch(1);
		// The callback counts down once the restart has finished; the echo to otherPort then shows
		// that the restarted endpoint serves requests.
		GrizzlyUDPEndpoint other = new GrizzlyUDPEndpoint(pool, false, new UDPEndpointRestartCallback() {
			@Override
			public void onRestarted(UDPEndpoint endpoint) {
				restarted.countDown();
			}
		});
		int otherPort = freePort();
		other.bind(new DefaultUDPConfig(otherPort, manager));
		other.start();
		other.restart();
		assertTrue(restarted.await(10, TimeUnit.SECONDS));
		byte[] data = { 1, 2, 3 };
		Receiver reply = (Receiver) request(client, clientPort, otherPort, "/test", data, 5000);
		assertEquals(3, reply.getDataLength());

		// Unbinding one port removes its handle and releases the port while the endpoint stays up.
		other.unbind(otherPort);
		assertNull(other.getCommunicationHandle(otherPort));
		assertTrue("port freed", canBind(otherPort));

		other.shutdown();
		assertTrue(other.isShutdown());
		// Once shut down, the endpoint refuses both start and bind with an IOException.
		try {
			other.start();
			fail();
		} catch (IOException expected) {
		}
		try {
			other.bind(new DefaultUDPConfig(otherPort, manager));
			fail();
		} catch (IOException expected) {
		}
		// Shutting down another endpoint leaves the shared server running.
		assertFalse(server.isShutdown());
	}

	@Test
	public void aFailedStartReleasesThePortsItBound() throws Exception {
		// The endpoint binds its ports in the order of their low four bits, so the free port
		// is bound before the taken one fails.
		DatagramSocket taken = null;
		int free = 0;
		while (taken == null) {
			free = freePort();
			try {
				// Low bits of 15 would make free | 15 equal to free, so that case is retried. For
				// example, free 50001 (0xC351) gives taken 50015 (0xC35F), which falls in the same
				// block and is bound after it; a busy taken port also leads to a retry.
				taken = (free & 15) == 15 ? null : new DatagramSocket(free | 15);
			} catch (IOException busy) {
			}
		}
		GrizzlyUDPEndpoint other = new GrizzlyUDPEndpoint(pool);
		try {
			other.bind(new DefaultUDPConfig(free, manager));
			// Both ports belong to one endpoint, so start reaches the free port before it fails on
			// the taken one.
			other.bind(new DefaultUDPConfig(taken.getLocalPort(), manager));
			try {
				other.start();
				fail();
			} catch (IOException expected) {
			}
			// The failed start has to undo the bind it had already made on the free port.
			assertNull(other.getCommunicationHandle(free));
			assertTrue(canBind(free));
			taken.close();
			// Once the taken socket is closed, the same endpoint starts and serves on the free
			// port.
			other.start();
			assertEquals(3, ((Receiver) request(client, clientPort, free, "/test", new byte[3], 5000)).getDataLength());
		} finally {
			// Closing an already closed DatagramSocket does nothing, so this call also covers
			// failures that happen before the earlier close.
			taken.close();
			other.shutdown();
		}
	}

}
