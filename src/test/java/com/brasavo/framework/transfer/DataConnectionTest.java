/*
 * Tests request and response over two in-memory TestConnections linked to each other, so each
 * side's sends arrive at the other's receive path on a worker thread. A static block registers two
 * actions in the shared ServiceActionManager: greet replies "hello <name>" under cmd + "Result",
 * and silent never replies. call() sends with a wait of 2000, blocks up to 5 seconds on the
 * future, checks the reply command, and reads the reply data as a map. The parking types are
 * registered under the name "parking" by registerParkingService, which HttpRemoteServiceProxyTest
 * also calls.
 */
package com.brasavo.framework.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.Key;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.SymmetricCrypto;
import com.brasavo.framework.impl.DefaultOperationFuture;
import com.brasavo.framework.transfer.connection.DefaultRemoteServiceRegister;
import com.brasavo.framework.transfer.connection.RemoteService;
import com.brasavo.framework.transfer.connection.RemoteServiceFactory;

public class DataConnectionTest {

	static {
		// Registration happens in the static initializer, so the actions exist before any test
		// here runs. The manager is a singleton, so they persist across tests.
		ServiceActionManager.getInstance().addAction("greet", new ServiceAction() {
			@Override
			public void execute(ServiceRequest request, IOResponse response) throws Exception {
				Map<String, Object> data = request.getData();
				response.doResponse(request.getCmd() + "Result", new ResultResponseMap("0", "hello " + data.get("name")));
			}
		});
		ServiceActionManager.getInstance().addAction("silent", new ServiceAction() {
			@Override
			public void execute(ServiceRequest request, IOResponse response) {
			}
		});
	}

	static TestConnection[] pair(String signKey, TransferCrypto crypto) {
		TestConnection a = new TestConnection(signKey, crypto);
		TestConnection b = new TestConnection(signKey, crypto);
		// Each side's directSend hands its strings to the other side. A request from a reaches b's
		// actions, and b's reply reaches a's waiting future or callback.
		a.peer = b;
		b.peer = a;
		return new TestConnection[] { a, b };
	}

	private static Map<String, Object> name(String name) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("name", name);
		return data;
	}

	private static Map<?, ?> call(DataConnection from, String cmd, Object data) throws Exception {
		// The future's get waits 5 seconds, longer than the wait given to send, so a missing reply
		// shows up as the send timeout rather than as get's own timeout.
		OperationFuture<DataResponse> f = from.send(from.createDataRequest(cmd, data), 2000);
		DataResponse response = ((DefaultOperationFuture<DataResponse>) f).get(5, TimeUnit.SECONDS);
		assertEquals(cmd + "Result", response.getCmd());
		return new JavaBeanMap(response.getData());
	}

	@Test
	public void requestReachesActionAndReplyReachesCallbackAndFuture() throws Exception {
		TestConnection[] c = pair(null, null);
		final BlockingQueue<DataResponse> replies = new LinkedBlockingQueue<DataResponse>();
		DataRequest request = c[0].createDataRequest("greet", name("p1"));
		// In callback form the reply arrives on a worker thread, so it goes into a queue that the
		// test polls.
		c[0].send(request, new DataResponseCallback() {
			@Override
			public void onResponse(DataResponse response) {
				replies.add(response);
			}

			@Override
			public void onException(Throwable ex) {
			}

			@Override
			public void onWaitTimeout() {
			}
		});
		DataResponse reply = replies.poll(5, TimeUnit.SECONDS);
		// The reply carries the request's msgId, which is the key used to match it to the waiting
		// request.
		assertEquals(request.getMsgId(), reply.getMsgId());
		assertEquals("hello p1", ((Map<?, ?>) reply.getData()).get("responseMsg"));
		assertEquals("hello p2", call(c[1], "greet", name("p2")).get("responseMsg"));
		// An unknown command produces a reply with responseCode 404, not an exception.
		assertEquals("404", call(c[0], "nobody", name("x")).get("responseCode"));
	}

	@Test
	public void signedEncryptedMessagesAndRefusals() throws Exception {
		Key key = new SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "AES");
		TestConnection[] c = pair("sign-key", new SymmetricCrypto(key));
		assertEquals("hello p3", call(c[0], "greet", name("p3")).get("responseMsg"));

		TestConnection other = new TestConnection("another-key", new SymmetricCrypto(key));
		// A message signed with another key is fed straight into c[1]. Because receive runs on the
		// test thread, its refusal is already in errors when the assert runs.
		c[1].receive(other.createDataRequest("greet", name("x")).toSendString("another-key", other.getCrypto()));
		assertTrue(String.valueOf(c[1].errors.peek()), c[1].errors.poll().getMessage().startsWith("Signature verification failed"));

		// silent never replies, so the wait of 200 lapses and the future fails with
		// TimeoutException. The catch checks the cause if get throws, and getException is checked
		// either way.
		OperationFuture<DataResponse> f = c[0].send(c[0].createDataRequest("silent", name("x")), 200);
		try {
			((DefaultOperationFuture<DataResponse>) f).get(5, TimeUnit.SECONDS);
		} catch (java.util.concurrent.ExecutionException expected) {
			assertTrue(expected.getCause() instanceof TimeoutException);
		}
		assertTrue(f.getException() instanceof TimeoutException);
	}

	/**
	 * Extends ResultResponse so that responseCode travels alongside plate.
	 */
	public static class Ticket extends ResultResponse {
		private String plate;

		public String getPlate() {
			return plate;
		}

		public void setPlate(String plate) {
			this.plate = plate;
		}
	}

	/**
	 * The methods are reached as commands named "parking." followed by the method name.
	 */
	public interface ParkingService extends RemoteService {
		Map<String, Object> info(Map<String, Object> data, Map<String, Object> context);

		Ticket ticket(Ticket data, Map<String, Object> context);

		boolean open(Map<String, Object> data, Map<String, Object> context);

		void close(Map<String, Object> data, Map<String, Object> context);

		Map<String, Object> fail(Map<String, Object> data, Map<String, Object> context);

		Map<String, Object> slow(Map<String, Object> data, Map<String, Object> context);
	}

	/** The service the application registers. */
	public static class ParkingServiceImpl implements ParkingService {
		/**
		 * Static so the test can observe close calls made on the fresh instances the factory
		 * returns.
		 */
		public static final BlockingQueue<String> closed = new LinkedBlockingQueue<String>();

		@Override
		public Map<String, Object> info(Map<String, Object> data, Map<String, Object> context) {
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("spaces", 12);
			r.put("name", data.get("name"));
			return r;
		}

		@Override
		public Ticket ticket(Ticket data, Map<String, Object> context) {
			Ticket t = new Ticket();
			t.setPlate(data.getPlate() + "-OK");
			return t;
		}

		@Override
		public boolean open(Map<String, Object> data, Map<String, Object> context) {
			// Returns false unless allowed is exactly Boolean.TRUE, and a false result came back
			// as responseCode 501.
			return Boolean.TRUE.equals(data.get("allowed"));
		}

		@Override
		public void close(Map<String, Object> data, Map<String, Object> context) {
			closed.add(String.valueOf(data.get("name")));
		}

		@Override
		public Map<String, Object> fail(Map<String, Object> data, Map<String, Object> context) {
			// A thrown exception comes back as responseCode 500.
			throw new IllegalStateException("gate jammed");
		}

		@Override
		public Map<String, Object> slow(Map<String, Object> data, Map<String, Object> context) {
			try {
				// Sleeps 1.5 seconds, longer than the read timeout of 300 set in the HTTP proxy
				// test, so that call times out.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			return data;
		}
	}

	static void registerParkingService() {
		// The factory creates a new ParkingServiceImpl on each lookup.
		new DefaultRemoteServiceRegister().registService(ParkingService.class, "parking", new RemoteServiceFactory() {
			@SuppressWarnings("unchecked")
			@Override
			public <T extends RemoteService> T getReomteService(String serviceName) {
				return (T) new ParkingServiceImpl();
			}
		});
	}

	@Test
	public void registeredServiceAnswersThroughConnectionPair() throws Exception {
		registerParkingService();
		// The queue is static, so it is cleared of entries left by earlier tests.
		ParkingServiceImpl.closed.clear();
		TestConnection[] c = pair("k", null);
		Map<?, ?> info = call(c[0], "parking.info", name("east"));
		assertEquals("0", info.get("responseCode"));
		assertEquals("east", info.get("name"));
		// The integer 12 comes back as the double 12.0 after the round trip.
		assertEquals(12.0, info.get("spaces"));

		Ticket ticket = new Ticket();
		ticket.setPlate("A123");
		Map<?, ?> t = call(c[0], "parking.ticket", ticket);
		assertEquals("A123-OK", t.get("plate"));
		assertEquals("0", t.get("responseCode"));

		Map<String, Object> denied = name("x");
		denied.put("allowed", false);
		assertEquals("501", call(c[0], "parking.open", denied).get("responseCode"));
		assertEquals("0", call(c[0], "parking.close", name("west")).get("responseCode"));
		assertEquals("west", ParkingServiceImpl.closed.poll(1, TimeUnit.SECONDS));
		assertEquals("500", call(c[0], "parking.fail", name("x")).get("responseCode"));
	}

}
