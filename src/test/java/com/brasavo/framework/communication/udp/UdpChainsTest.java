/*
 * Exercises UDP setups beyond the default, reusing HmpUdpTest's pool and its request, freePort and
 * echo helpers. A multicast endpoint is bound and then restarted with loopback and group settings,
 * and it answers both a unicast echo and a group broadcast. Hand-built chains put an
 * HMPActionProtocolHandler with pass-through crypto above one of two HMP frame handlers, and each
 * chain must echo 3000 random bytes. A final test checks what the HMP sign depends on.
 */
package com.brasavo.framework.communication.udp;

import static com.brasavo.framework.communication.udp.HmpUdpTest.freePort;
import static com.brasavo.framework.communication.udp.HmpUdpTest.pool;
import static com.brasavo.framework.communication.udp.HmpUdpTest.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.ProtocolHandlerChain;
import com.brasavo.framework.communication.ReadWriteProtocolHandlerChain;
import com.brasavo.framework.communication.RootWriteProtocolHandler;
import com.brasavo.framework.communication.protocol.PlainCryptoFactory;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.hmp.HMPActionCrypto;
import com.brasavo.framework.communication.protocol.hmp.HMPActionProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPFrameProtocolHandler;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPUDPFrameProtocolHandler;

public class UdpChainsTest {

	/**
	 * The latch is counted down before each response, so callers can tell how many requests the
	 * action served.
	 */
	private static HMPServiceActionManager echoManager(final CountDownLatch served) {
		HMPServiceActionManager manager = new HMPServiceActionManager();
		manager.register("/test", new ServiceAction() {
			@Override
			public void service(Receiver request) throws Exception {
				served.countDown();
				ResponseSender sender = request.createResponse();
				sender.setHeader("a", request.getHeaderValue("a"));
				sender.setSendData(request.getData(), request.getDataOffset(), request.getDataLength());
				sender.doResponse(null, null);
			}
		});
		return manager;
	}

	private static void assertEchoes(UDPEndpoint from, int fromPort, int toPort) throws Exception {
		byte[] data = new byte[3000];
		new Random().nextBytes(data);
		Receiver reply = (Receiver) request(from, fromPort, toPort, "/test", data, 5000);
		// The header value is the one that HmpUdpTest.request sets on every request.
		assertEquals("中 1&2=3", reply.getHeaderValue("a"));
		assertArrayEquals(data, Arrays.copyOfRange(reply.getData(), reply.getDataOffset(),
				reply.getDataOffset() + reply.getDataLength()));
	}

	/**
	 * Binds with no group, then restarts the handle on the loopback interface with the group, if any, so
	 * the group is joined only on lo.
	 */
	private static MulticastUdpEndpoint multicastOnLoopback(DefaultCommonUDPConfig config, String group) throws Exception {
		MulticastUdpEndpoint endpoint = new MulticastUdpEndpoint(pool);
		endpoint.bind(config);
		MulticastUdpSocketHandle handle = (MulticastUdpSocketHandle) endpoint.getCommunicationHandle(config.getAcceptPort());
		// The handle reads these settings from its config map, and the shutdown and start below
		// make it apply them.
		handle.getConfig().put("udp.network.interface.name", "lo");
		if (group != null) {
			handle.getConfig().put("udp.join.group.address", group);
		}
		handle.shutdown();
		handle.start();
		return endpoint;
	}

	@Test
	public void multicastEndpointUnicastAndGroup() throws Exception {
		int memberPort = freePort();
		int senderPort = freePort();
		// The count of 2 covers the unicast echo and the group broadcast.
		CountDownLatch served = new CountDownLatch(2);
		MulticastUdpEndpoint member = multicastOnLoopback(new DefaultCommonUDPConfig(memberPort, echoManager(served)), "239.1.2.3");
		MulticastUdpEndpoint sender = multicastOnLoopback(new DefaultCommonUDPConfig(senderPort, new HMPServiceActionManager()), null);
		try {
			assertEchoes(sender, senderPort, memberPort);

			// The destination is the group address with the member's port, so the request reaches
			// the member only through the group.
			RequestSender broadcast = new UDPRemoteConnectionFactory(senderPort, sender)
					.createConnection(new InetSocketAddress("239.1.2.3", memberPort)).createRequest();
			broadcast.setRequestActionName("/test");
			broadcast.setSendData(new byte[] { 9 });
			broadcast.setBroadcast(true);
			// No callbacks are passed; delivery is shown only by the served latch.
			broadcast.doRequest(null, null);
			assertTrue("group member served the broadcast", served.await(5, TimeUnit.SECONDS));
		} finally {
			member.shutdown();
			sender.shutdown();
		}
	}

	/** A per-action crypto that passes the data through unchanged. */
	private static final HMPActionCrypto PLAIN = new HMPActionCrypto() {
		@Override
		public ByteBuffer decrypt(ByteBuffer dataBuf, String action, ProtocolContext ctx) throws Exception {
			// The action and context are ignored; both directions go to the PlainCryptoFactory
			// singleton.
			return PlainCryptoFactory.getInstance().decrypt(dataBuf);
		}

		@Override
		public ByteBuffer encrypt(ByteBuffer srcData, String action, ProtocolContext ctx) throws Exception {
			return PlainCryptoFactory.getInstance().encrypt(srcData);
		}
	};

	/** A config that puts HMPAction above the given frame handler. */
	private static UDPConfig actionConfig(final int port, final HMPServiceActionManager manager, final boolean udpFrame) {
		// The chain runs action handler, then frame handler, then root writer, and the flag picks
		// which frame handler sits in the middle.
		return new UDPConfig() {
			@Override
			public String getAcceptName() {
				return "action_" + port;
			}

			@Override
			public int getAcceptPort() {
				return port;
			}

			@Override
			public ProtocolHandlerChain createProtocolHandlerChain(UDPEndpoint endpoint) {
				ReadWriteProtocolHandlerChain chain = new ReadWriteProtocolHandlerChain();
				// The response factory is tied to this port and endpoint, so replies leave from
				// the port that received the request.
				chain.appendNextProtocolHandler(new HMPActionProtocolHandler(new UDPResponseSenderFactory(port, endpoint), manager, PLAIN, null));
				AbstractProtocolHandler frame = udpFrame
						? new HMPUDPFrameProtocolHandler(512, PlainCryptoFactory.getInstance())
						: new HMPFrameProtocolHandler(512);
				chain.appendNextProtocolHandler(frame);
				chain.appendNextProtocolHandler(new RootWriteProtocolHandler());
				return chain;
			}

			@Override
			public int getReSendTimes() {
				// These resend and ACK values are handed to the endpoint for this config only.
				return 2;
			}

			@Override
			public int getACKTimeoutMills() {
				return 500;
			}
		};
	}

	private static void assertActionChainEchoes(boolean udpFrame) throws Exception {
		int serverPort = freePort();
		int clientPort = freePort();
		GrizzlyUDPEndpoint server = new GrizzlyUDPEndpoint(pool);
		GrizzlyUDPEndpoint client = new GrizzlyUDPEndpoint(pool);
		try {
			// The latch here is only needed to build the echo manager; its count is never checked.
			server.bind(actionConfig(serverPort, echoManager(new CountDownLatch(1)), udpFrame));
			server.start();
			client.bind(actionConfig(clientPort, new HMPServiceActionManager(), udpFrame));
			client.start();
			assertEchoes(client, clientPort, serverPort);
		} finally {
			server.shutdown();
			client.shutdown();
		}
	}

	@Test
	public void actionHandlerOverHmpUdpFrame() throws Exception {
		assertActionChainEchoes(true);
	}

	@Test
	public void actionHandlerOverHmpFrame() throws Exception {
		assertActionChainEchoes(false);
	}

	@Test
	public void signDependsOnKindHeadersAndPayload() {
		HMPAppPacket packet = new HMPAppPacket();
		packet.setActionName("/pay");
		packet.setHeader("b", "2");
		packet.setHeader("a", "1");
		packet.setSendData(new byte[] { 1, 2, 3 });
		// Each kind must give the same sign for the same packet, and a different sign when header
		// "a" or a data byte changes.
		for (String kind : new String[] { "MD5", "HmacSHA256", "SHA-256" }) {
			String sign = HMPNetDataSignTool.getSign(packet, "key", kind);
			assertEquals(sign, HMPNetDataSignTool.getSign(packet, "key", kind));
			// The "sign" header stays set for the later kinds too, and as asserted it does not
			// affect the sign.
			packet.setHeader("sign", "ignored");
			assertEquals(sign, HMPNetDataSignTool.getSign(packet, "key", kind));
			packet.setHeader("a", "9");
			assertNotEquals(sign, HMPNetDataSignTool.getSign(packet, "key", kind));
			packet.setHeader("a", "1");
			// getData returns the array the sign is computed from, so this in-place change alters
			// the signed payload until the next line puts it back.
			packet.getData()[0] = 7;
			assertNotEquals(sign, HMPNetDataSignTool.getSign(packet, "key", kind));
			packet.getData()[0] = 1;
		}
		// The same packet and key give different signs under different kinds.
		assertNotEquals(HMPNetDataSignTool.getSign(packet, "key", "MD5"), HMPNetDataSignTool.getSign(packet, "key", "SHA-256"));
	}

}
