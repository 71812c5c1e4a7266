/*
 * Exercises HttpRemoteServiceProxy against a local JDK HttpServer. Each POST to /rpc is fed to a
 * fresh TestConnection with no peer and the key "rpc-key", and its reply is taken from the sent
 * queue and written back as the HTTP body. The proxy implements ParkingService, so the tests call
 * interface methods and check results, remote error codes, a mismatched msgId and a read timeout.
 */
package com.brasavo.framework.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.brasavo.framework.http.HttpUtilTest;
import com.brasavo.framework.rpc.RPCRemoteException;
import com.brasavo.framework.transfer.DataConnectionTest.ParkingService;
import com.brasavo.framework.transfer.DataConnectionTest.Ticket;
import com.brasavo.framework.transfer.connection.HttpRemoteServiceProxy;
import com.brasavo.framework.transfer.connection.TimeoutSetter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpRemoteServiceProxyTest {

	private static HttpServer server;
	private static String url;
	/**
	 * Volatile because the test thread writes it and the server's worker threads read it.
	 */
	private static volatile boolean wrongMsgId;

	/** Starts an HTTP server that hands each POST body to a connection with the registered services. */
	@BeforeClass
	public static void start() throws IOException {
		DataConnectionTest.registerParkingService();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rpc", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				TestConnection connection = new TestConnection("rpc-key", null);
				connection.receive(HttpUtilTest.read(ex.getRequestBody()));
				String reply;
				try {
					// The connection has no peer, so its reply is queued in sent; poll waits up to
					// 5 seconds for it.
					reply = connection.sent.poll(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				if (wrongMsgId) {
					try {
						// The reply is parsed and re-signed with the same key, so it still
						// verifies and differs only in msgId.
						DataProtocol p = DataProtocol.parse(reply, "rpc-key", null, false);
						p.setMsgId("another");
						reply = p.toSendString("rpc-key", null);
					} catch (Exception e) {
						throw new IOException(e);
					}
				}
				byte[] data = reply.getBytes("UTF-8");
				ex.sendResponseHeaders(200, data.length);
				OutputStream out = ex.getResponseBody();
				out.write(data);
				out.close();
			}
		});
		// Shares TestConnection's cached pool, so HTTP handlers and action work run on the same
		// threads.
		server.setExecutor(TestConnection.work);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rpc";
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static ParkingService proxy(String signKey) {
		// The TestConnection here uses the server's key, so requests and replies verify on both
		// ends.
		return HttpRemoteServiceProxy.newProxy(ParkingService.class, url, "parking", new TestConnection(signKey, null), 2000, 5000);
	}

	@Test
	public void proxyCallsReturnServiceResults() {
		ParkingService service = proxy("rpc-key");
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("name", "north");
		data.put("allowed", true);
		assertEquals("north", service.info(data, null).get("name"));
		Ticket ticket = new Ticket();
		ticket.setPlate("B9");
		assertEquals("B9-OK", service.ticket(ticket, null).getPlate());
		assertTrue(service.open(data, null));
		service.close(data, null);
	}

	@Test
	public void errorsAndTimeoutsRaise() {
		ParkingService service = proxy("rpc-key");
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		try {
			service.fail(data, null);
			fail();
		} catch (RPCRemoteException expected) {
			// The server-side exception becomes a 500 reply, which the proxy raises as
			// RPCRemoteException.
			assertTrue(expected.getMessage().contains("500"));
		}
		wrongMsgId = true;
		try {
			service.info(data, null);
			fail();
		} catch (RPCRemoteException expected) {
			assertTrue(expected.getMessage().contains("msgId"));
		} finally {
			wrongMsgId = false;
		}
		// A read timeout of 300 is below the 1.5-second sleep in slow. SocketTimeoutException is
		// checked but not declared by the interface, so the proxy's exception arrives wrapped in
		// UndeclaredThrowableException.
		TimeoutSetter.setTimeout(2000, 300);
		try {
			service.slow(data, null);
			fail();
		} catch (UndeclaredThrowableException expected) {
			assertTrue(expected.getCause() instanceof SocketTimeoutException);
		}
		// The timeout set by setTimeout lasts for one call: afterwards the read timeout reads back
		// as 0.
		assertEquals(0, TimeoutSetter.getReadTimeoutMills());
	}

}
