/*
 * Runs P2P peers on loopback inside one JVM, with each peer's classes loaded by its own
 * URLClassLoader so their static state stays apart, and drives each one through string commands on
 * the BiFunction that P2pPeer implements. Peer owns that loader and switches the thread's context
 * class loader around each call. It polls sessionInfo because each peer handles messages on its
 * own threads. peer() starts a peer on a port range that was just free, and connected() runs the
 * expect-then-connect handshake that the session tests build on. stop() shuts down every peer the
 * test created, and the relay test adds a UDP thread that rewrites and forwards framed datagrams.
 */
package com.brasavo.framework.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Test;

/**
 * Two P2P peers on loopback, each in its own class loader so that each has its own P2pContext:
 * A accepts, C connects.
 */
public class P2pPeersTest {

	/**
	 * Every peer created by peer() is kept here so that stop() can shut each one down after the
	 * test.
	 */
	private final List<Peer> peers = new ArrayList<Peer>();

	/** One peer, called through its class loader. */
	static class Peer {
		final ClassLoader loader;
		final BiFunction<String, Object[], Object> peer;
		int port;

		@SuppressWarnings("unchecked")
		Peer() throws Exception {
			List<URL> urls = new ArrayList<URL>();
			// Finds the jar or directory that holds each named class, so the new loader loads
			// P2pPeer and the libraries it uses itself instead of asking the application loader.
			for (String c : new String[] { "com.brasavo.framework.p2p.P2pPeer", "com.brasavo.framework.p2p.P2pContextUtil",
					"org.apache.mina.core.session.IoSession", "org.slf4j.LoggerFactory", "com.google.gson.Gson",
					"org.apache.commons.logging.LogFactory", "org.glassfish.grizzly.Buffer" }) {
				urls.add(Class.forName(c).getProtectionDomain().getCodeSource().getLocation());
			}
			// The parent is the system loader's parent, which skips the classpath, so each Peer
			// gets fresh copies of the peer classes. The peers share only platform types such as
			// BiFunction, which is what lets the cast below work across loaders.
			loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
			peer = (BiFunction<String, Object[], Object>) loader.loadClass("com.brasavo.framework.p2p.P2pPeer").newInstance();
		}

		Object call(String command, Object... args) {
			Thread t = Thread.currentThread();
			ClassLoader old = t.getContextClassLoader();
			// Sets the context loader so that lookups made through it inside the peer find that
			// peer's own copies. The finally restores the old loader even if apply throws.
			t.setContextClassLoader(loader);
			try {
				return peer.apply(command, args);
			} finally {
				t.setContextClassLoader(old);
			}
		}

		/** The session's info once it is there (or gone), as the peer handles messages on its own threads. */
		Object session(boolean present) throws InterruptedException {
			// Polls up to 100 times at 20 ms each (about 2 seconds) until the presence of a
			// session matches the wanted state. It then returns whatever sessionInfo gives, so a
			// timeout shows up as a wrong value in the caller's assert rather than as an
			// exception.
			for (int i = 0; i < 100 && (call("sessionInfo") != null) != present; i++) {
				Thread.sleep(20);
			}
			return call("sessionInfo");
		}

		long info(int field) {
			// Parses one comma-separated field of sessionInfo as a long. With no session the cast
			// yields null, and split then throws NullPointerException.
			return Long.parseLong(((String) call("sessionInfo")).split(",")[field]);
		}
	}

	@After
	public void stop() {
		for (Peer p : peers) {
			p.call("shutdown");
		}
	}

	/**
	 * Binds an ephemeral UDP port, releases it, and returns the port one below it as the start of
	 * the range. The range is not reserved, so another socket could take it in the meantime.
	 */
	private static int freeBase() throws Exception {
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port - 1;
	}

	private Peer peer(String id) throws Exception {
		Peer p = new Peer();
		peers.add(p);
		int base = freeBase();
		// The arguments after the id are the name, the sign, the base port and a range size of 10.
		// The assert requires the chosen port to lie in [base, base + 10).
		p.port = (Integer) p.call("start", id, "park-" + id, "sign-" + id, base, 10);
		assertTrue(p.port >= base && p.port < base + 10);
		return p;
	}

	/** A accepts C's handshake; returns {A, C}. */
	private Peer[] connected() throws Exception {
		Peer a = peer("A");
		Peer c = peer("C");
		// A must register connection id s1 with C's id, name and public key before C connects, or
		// A refuses the connect, as openPortAndAcceptHandshake shows.
		a.call("expect", "s1", "C", "park-C", c.call("publicKey"));
		assertEquals("SUCCESS", c.call("connect", a.port, "A", "park-A", a.call("publicKey"), "s1", "sign-C"));
		// A learns of the session asynchronously, hence session(true). sessionInfo starts with 1
		// on the accepting side and 0 on the connecting side, followed by the remote id.
		assertEquals("1,C", ((String) a.session(true)).substring(0, 3));
		assertEquals("0,A", ((String) c.call("sessionInfo")).substring(0, 3));
		return new Peer[] { a, c };
	}

	@Test
	public void openPortAndAcceptHandshake() throws Exception {
		Peer a = peer("A");
		assertEquals(true, a.call("hasAckListener"));
		Peer c = peer("C");
		// A has no expect registered yet, so it refuses.
		assertEquals("REFUSE_CONNECT", c.call("connect", a.port, "A", "park-A", a.call("publicKey"), "s0", "sign-C"));
		a.call("expect", "s0", "C", "park-C", c.call("publicKey"));
		// Id s0 is now expected, but the sign string differs, so A still refuses and leaves no
		// session.
		assertEquals("wrong sign", "REFUSE_CONNECT", c.call("connect", a.port, "A", "park-A", a.call("publicKey"), "s0", "other"));
		assertNull(a.call("sessionInfo"));
		a.call("expect", "s1", "C", "park-C", c.call("publicKey"));
		assertEquals("SUCCESS", c.call("connect", a.port, "A", "park-A", a.call("publicKey"), "s1", "sign-C"));
		assertEquals("1,C", ((String) a.session(true)).substring(0, 3));
	}

	@Test
	public void heartbeatRefreshesAndIdleSessionCloses() throws Exception {
		Peer[] p = connected();
		Peer a = p[0], c = p[1];
		// advance moves A's clock forward and returns the new time. The loop waits for field 2 to
		// equal that time, because the heartbeat answer arrives on another thread.
		long later = (Long) a.call("advance", 5000L);
		a.call("job");
		a.call("job");
		for (int i = 0; i < 100 && a.info(2) != later; i++) {
			Thread.sleep(20);
		}
		assertEquals("heartbeat answered", later, a.info(2));

		// After another 20 seconds with no traffic, the next job closes the idle session on A, and
		// C must see the close within session()'s polling window.
		a.call("advance", 20000L);
		a.call("job");
		assertNull(a.call("sessionInfo"));
		assertNull("the peer is told of the close", c.session(false));
	}

	@Test
	public void digHoleKeepsAckTimeFresh() throws Exception {
		Peer a = connected()[0];
		// After 3 seconds, a single job run is enough for field 3 to take the new time, and the
		// session stays open.
		long later = (Long) a.call("advance", 3000L);
		a.call("job");
		for (int i = 0; i < 100 && a.info(3) != later; i++) {
			Thread.sleep(20);
		}
		assertEquals(later, a.info(3));
		assertTrue(a.call("sessionInfo") != null);
	}

	@Test
	public void closeReachesThePeer() throws Exception {
		Peer[] p = connected();
		p[1].call("close");
		assertNull(p[0].session(false));
	}

	@Test
	public void reverseConnectAndDispatch() throws Exception {
		Peer[] p = connected();
		Peer a = p[0], c = p[1];
		String[] reverse = { "op", "handshake", "destAppid", "A", "destAppName", "park-A", "srcAppid", "C", "srcAppName",
				"park-C", "connectId", "r1" };
		// Without waitReverse on A, the reverse-connect route returns a ROUTE_ERROR result.
		// Results read as code:message:flag.
		assertEquals("ROUTE_ERROR:连接已超时:true", c.call("call", "/p2pReverseConnectAction", reverse));
		// Registers the expected reverse connect from C with id r1, after which the same request
		// succeeds and A records the event reverse:C.
		a.call("waitReverse", "C", "park-C", "r1");
		assertEquals("SUCCESS:SUCCESS:true", c.call("call", "/p2pReverseConnectAction", reverse));
		assertEquals("reverse:C", a.call("event"));

		a.call("dispatchTo");
		// After dispatchTo, A answers the connection action, so the argument 7 comes back as
		// "dispatched 7".
		assertEquals("SUCCESS:dispatched 7:true", c.call("call", "/P2pConnectionAction", new String[] { "x", "7" }));
	}

	@Test
	public void minaTcpHeartbeatAndIdleTimeout() throws Exception {
		// The whole MINA TCP scenario runs inside the peer's class loader, and the single result
		// string bundles the echoed 77 with three boolean checks.
		assertEquals("SUCCESS:77:true,true,true", peer("M").call("mina"));
	}

	@Test
	public void cloudRelayCarriesRequestsAndReplies() throws Exception {
		Peer[] p = connected();
		// The relay is bound to loopback on an ephemeral port. Closing it in finally makes receive
		// throw, and the empty catch then ends the thread.
		final DatagramSocket relay = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		final AtomicInteger forwarded = new AtomicInteger();
		final byte[] token = { 9, 8, 7 };
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[2048];
				try {
					for (;;) {
						DatagramPacket in = new DatagramPacket(buf, buf.length);
						relay.receive(in);
						// 0x80 | n+2 | ip | port | token length | token | frame: the destination is swapped for the source,
						// and only datagrams with the token given to useRelay are forwarded
						ByteBuffer b = ByteBuffer.wrap(buf, 0, in.getLength());
						// Datagrams without the 0x80 relay marker are skipped.
						if (b.get() != (byte) 0x80) {
							continue;
						}
						// The length byte counts the address plus the two port bytes, so a value
						// of 6 gives a 4-byte IPv4 address.
						byte[] ip = new byte[(b.get() & 0xFF) - 2];
						b.get(ip);
						int port = b.getShort() & 0xFFFF;
						int tokenAt = b.position();
						// Caps the token length at the bytes remaining, so a short datagram cannot
						// read past its end. For token {9,8,7} the length byte is 3, followed by
						// those three bytes.
						byte[] carried = new byte[Math.min(b.get() & 0xFF, b.remaining())];
						b.get(carried);
						if (!Arrays.equals(token, carried)) {
							continue;
						}
						// Rewinds to the token length byte, so the token and the frame are copied
						// unchanged after the new header.
						b.position(tokenAt);
						ByteBuffer out = ByteBuffer.allocate(in.getLength());
						// The new header gives length 6 and the sender's IPv4 address and port in
						// place of the destination, so the receiver sees who sent the frame. The
						// output is sized to the input, which fits when the original destination
						// was also IPv4.
						out.put((byte) 0x80).put((byte) 6).put(in.getAddress().getAddress()).putShort((short) in.getPort());
						out.put(b);
						forwarded.incrementAndGet();
						relay.send(new DatagramPacket(out.array(), out.position(), new InetSocketAddress(InetAddress.getByAddress(ip), port)));
					}
				} catch (Exception closed) {
				}
			}
		});
		t.start();
		try {
			// From here on, C sends through the relay and includes this token.
			p[1].call("useRelay", relay.getLocalPort(), token);
			assertEquals("SUCCESS:42:true", p[1].call("call", "/p2pHeartbeat", new String[] { "e", "42" }));
			// Waits up to 5 seconds (250 × 20 ms) for at least four forwards: the request, the
			// reply, and an ACK for each.
			for (int i = 0; i < 250 && forwarded.get() < 4; i++) {
				Thread.sleep(20);
			}
			assertTrue("request, reply and their ACKs went through the relay", forwarded.get() >= 4);
		} finally {
			relay.close();
		}
	}

}
