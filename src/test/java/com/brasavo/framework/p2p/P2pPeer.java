package com.brasavo.framework.p2p;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import javax.crypto.KeyGenerator;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import com.brasavo.framework.CommonCrypto;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.FrameworkContextUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.RsaCrypto;
import com.brasavo.framework.SymmetricCrypto;
import com.brasavo.framework.TestContexts;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.communication.udp.GrizzlyUDPEndpoint;
import com.brasavo.framework.impl.HashTimeoutObjectPool;
import com.brasavo.framework.p2p.action.P2pConnectionAction;
import com.brasavo.framework.p2p.action.P2pDigHoleAction;
import com.brasavo.framework.p2p.action.P2pHandshakeAction;
import com.brasavo.framework.p2p.action.P2pHeartbeatAction;
import com.brasavo.framework.p2p.action.P2pReverseConnectAction;
import com.brasavo.framework.p2p.action.P2pSessionCloseAction;

/**
 * One P2P installation as the application sets it up: its keys (LocalHost), P2pContext, pool, UDP
 * endpoint, actions and session manager. Each peer lives in its own class loader, so that the
 * JVM-wide P2pContextUtil holds its own context; the test talks to it through {@link #apply}. Its
 * connect command sends the connecting side of the handshake.
 */
public class P2pPeer implements BiFunction<String, Object[], Object> {

	final AtomicLong clock = new AtomicLong(System.currentTimeMillis());
	final TimeoutObjectPool pool = new HashTimeoutObjectPool(2);
	final ExecutorService work = Executors.newCachedThreadPool();
	final HMPServiceActionManager actions = new HMPServiceActionManager();
	final DefaultP2pConnSessionManager sessions = new DefaultP2pConnSessionManager();
	final GrizzlyUDPEndpoint endpoint = new GrizzlyUDPEndpoint(pool);
	final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	KeyPair rsa;
	Key aes;
	String signKey;
	String id;
	String name;
	P2PUDPConnectionFactory factory;
	LocalHost host;

	P2pPeer init(String id, String name, String signKey) throws Exception {
		this.id = id;
		this.name = name;
		this.signKey = signKey;
		KeyPairGenerator rsaGenerator = KeyPairGenerator.getInstance("RSA");
		rsaGenerator.initialize(1024);
		rsa = rsaGenerator.generateKeyPair();
		aes = KeyGenerator.getInstance("AES").generateKey();
		final SymmetricCrypto transferCrypto = new SymmetricCrypto(aes);
		host = new LocalHost() {
			public Key getTransferKey() {
				return aes;
			}

			public Key getRsaPrivateKey() {
				return rsa.getPrivate();
			}

			public Key getRsaPublicKey() {
				return rsa.getPublic();
			}

			public CommonCrypto getRsaPrivateCrypto() {
				return new RsaCrypto(rsa.getPrivate());
			}

			public CommonCrypto getTransferCrypto() {
				return transferCrypto;
			}

			public String getSignKey() {
				return P2pPeer.this.signKey;
			}

			public String getAppId() {
				return P2pPeer.this.id;
			}

			public String getAppName() {
				return P2pPeer.this.name;
			}
		};
		P2pContextUtil.setP2pContext(new P2pContext() {
			public P2pConnSessionManager getP2pConnSessionManager() {
				return sessions;
			}

			public LocalHost getLocalHost() {
				return host;
			}

			public TimeoutObjectPool getTimeoutObjectPool() {
				return pool;
			}

			public ExecutorService getWorkThreadPool() {
				return work;
			}

			public long currentTimeMillis() {
				return clock.get();
			}

			public P2PUDPConnectionFactory getP2PUDPConnectionFactory() {
				return factory;
			}

			public CommonCrypto getCloudConnectTransferCrypto() {
				return transferCrypto;
			}

			public ServiceActionManager getP2pServiceActionManager() {
				return actions;
			}

			public NioSocketConnector getNioSocketConnector() {
				return null;
			}
		});
		FrameworkContextUtil.setFrameworkContext(TestContexts.frameworkContext(work));
		actions.register(new P2pHandshakeAction());
		actions.register(new P2pDigHoleAction());
		actions.register(new P2pHeartbeatAction());
		actions.register(new P2pReverseConnectAction());
		actions.register(new P2pSessionCloseAction());
		actions.register(new P2pConnectionAction());
		return this;
	}

	@Override
	public Object apply(String command, Object[] a) {
		try {
			for (Method m : getClass().getDeclaredMethods()) {
				if (m.getName().equals(command)) {
					return m.invoke(this, a);
				}
			}
			throw new IllegalArgumentException(command);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	// ---- commands the test sends ----

	public Object start(String id, String name, String signKey, Integer beginPort, Integer length) throws Exception {
		init(id, name, signKey);
		endpoint.start();
		factory = P2PUDPConnectionFactory.createInstance(endpoint, actions, beginPort, length, 0, null);
		return factory.getAcceport();
	}

	public Object hasAckListener() {
		return endpoint.getCommunicationHandle(factory.getAcceport()).getAckListener() != null;
	}

	public Object publicKey() {
		return rsa.getPublic().getEncoded();
	}

	/** Tells the acceptor which connector to expect, with its public key. */
	public Object expect(String sessionId, String connId, String connName, byte[] connPublicKey) throws Exception {
		Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(connPublicKey));
		return pool.addObject(new AcceptP2pConnectKey(sessionId, factory.getAcceport(), connId, connName, id, name), key,
				null, 10, TimeUnit.SECONDS);
	}

	private Receiver request(InetSocketAddress to, String sessionId, Map<String, String> headers, byte[] data)
			throws Exception {
		RequestSender sender = factory.createConnection(to).createRequest();
		sender.setRequestActionName("/p2pHandshake");
		sender.setAttribute("transfer.session.id", sessionId);
		sender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
		for (Map.Entry<String, String> h : headers.entrySet()) {
			sender.setHeader(h.getKey(), h.getValue());
		}
		sender.setSendData(data);
		return send(sender);
	}

	Receiver send(RequestSender sender) throws Exception {
		final BlockingQueue<Object> reply = new LinkedBlockingQueue<Object>();
		sender.doRequest(null, new ReceiveCallback() {
			public void doReceiver(Receiver receiver, int sendId) {
				reply.add(receiver);
			}

			public void onWaitTimeout() {
				reply.add("timeout");
			}

			public long getWaitTimeoutMills() {
				return 5000;
			}
		});
		Object r = reply.poll(10, TimeUnit.SECONDS);
		if (!(r instanceof Receiver)) {
			throw new IllegalStateException("no reply: " + r);
		}
		return (Receiver) r;
	}

	/**
	 * The connecting side of the handshake (op=1, then op=2); on success a session of client type 0.
	 * Returns the acceptor's result of the last step.
	 */
	public Object connect(Integer port, String peerId, String peerName, byte[] peerPublicKey, String sessionId,
			String paramSignKey) throws Exception {
		InetSocketAddress peer = new InetSocketAddress("127.0.0.1", port);
		SymmetricCrypto myCrypto = new SymmetricCrypto(aes);
		Map<String, String> p = new HashMap<String, String>();
		p.put("pd", peerId);
		p.put("pn", peerName);
		p.put("sd", id);
		p.put("sn", name);
		p.put("se", sessionId);
		p.put("sk", myCrypto.encrypt(signKey));
		host.setSign(p, paramSignKey, "s");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("op", "1");
		headers.put("p", myCrypto.encrypt(GsonBuilder.create().toJson(p)));
		Key peerKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(peerPublicKey));
		Receiver reply1 = request(peer, sessionId, headers, CryptoUtil.wrapKey(peerKey, aes));
		if (!"SUCCESS".equals(reply1.getHeaderValue("result"))) {
			return reply1.getHeaderValue("result");
		}
		byte[] wrapped = new byte[reply1.getDataLength()];
		System.arraycopy(reply1.getData(), reply1.getDataOffset(), wrapped, 0, wrapped.length);
		SymmetricCrypto peerCrypto = new SymmetricCrypto(CryptoUtil.unWrapKey(rsa.getPrivate(), wrapped, "AES"));
		Map<?, ?> accepted = GsonBuilder.create().fromJson(peerCrypto.decrypt(reply1.getHeaderValue("p")), Map.class);
		String peerSignKey = peerCrypto.decrypt((String) accepted.get("sk"));

		Map<String, String> confirm = new HashMap<String, String>();
		confirm.put("pd", peerId);
		confirm.put("pn", peerName);
		confirm.put("sd", id);
		confirm.put("sn", name);
		confirm.put("se", sessionId);
		host.setSign(confirm, peerSignKey, "s");
		headers.clear();
		headers.put("op", "2");
		Receiver reply2 = request(peer, sessionId, headers, peerCrypto.encryptToBytes(GsonBuilder.create().toJson(confirm)));
		String result = reply2.getHeaderValue("result");
		if ("SUCCESS".equals(result)) {
			DefaultP2pConnSession session = new DefaultP2pConnSession(0, sessionId);
			session.setRemotePeerId(peerId);
			session.setRemotePeerName(peerName);
			session.setRemoteSignKey(peerSignKey);
			session.setRemoteTransferCrypto(peerCrypto);
			session.setRemoteAddress(peer);
			session.setLocalPeerId(id);
			session.setLocalPeerName(name);
			session.setLocalAddress(new InetSocketAddress("127.0.0.1", factory.getAcceport()));
			session.updateActiveMills();
			sessions.addP2pSession(session);
		}
		return result;
	}

	P2pConnSession session() {
		return sessions.getAllP2pConnSessions().isEmpty() ? null : sessions.getAllP2pConnSessions().iterator().next();
	}

	/** "clientType,remoteId,activeMills,lastSocketAckMills", or null with no session. */
	public Object sessionInfo() {
		P2pConnSession s = session();
		return s == null ? null
				: s.getClientType() + "," + s.getRemotePeerId() + "," + s.getActiveMills() + "," + s.getLastSocketAckMills();
	}

	public Object now() {
		return clock.get();
	}

	public Object advance(Long mills) {
		return clock.addAndGet(mills);
	}

	/** Runs the manager's check job once, as the application's scheduler would, and waits for it. */
	public Object job() throws Exception {
		sessions.getCheckConnectJob().run();
		while (sessions.getCheckConnectJob().isRunning()) {
			Thread.sleep(10);
		}
		return null;
	}

	public Object close() {
		session().close();
		return null;
	}

	/** Waits for the reverse-connected session under the key. */
	public Object waitReverse(String srcId, String srcName, String connectId) {
		return pool.addObject(new WaitReverseConnectSessionKey(srcId, srcName, id, name, connectId),
				new ObjectCreateCallback<P2pConnSession>() {
					public void createSuccess(P2pConnSession obj) {
						events.add("reverse:" + obj.getRemotePeerId());
					}
				}, null, 10, TimeUnit.SECONDS);
	}

	/** Sends a request on the session, signed with this peer's sign key; returns "c:m" of the reply. */
	public Object call(String action, String[] headers) throws Exception {
		RequestSender sender = factory.createUdpRequestSender(session());
		sender.setRequestActionName(action);
		for (int i = 0; i < headers.length; i += 2) {
			sender.setHeader(headers[i], headers[i + 1]);
		}
		P2pTransferTool.setSign(sender, signKey);
		Receiver r = send(sender);
		return r.getHeaderValue("c") + ":" + r.getHeaderValue("m") + ":" + P2pTransferTool.checkSign(r, session());
	}

	/** Stores an action on the session for P2pConnectionAction to dispatch to. */
	public Object dispatchTo() {
		session().setAttribute(P2pConnectionAction.DISPATCH_SERVICE_ACTION, new ServiceAction() {
			public void service(Receiver request) {
				P2pTransferTool.doSimpleResponse(request, "SUCCESS", "dispatched " + request.getHeaderValue("x"), signKey);
			}
		});
		return null;
	}

	public Object useRelay(Integer relayPort, byte[] token) {
		P2pConnSession s = session();
		s.setUseCloudProxy(true);
		s.setCloudProxySocketAddress(new InetSocketAddress("127.0.0.1", relayPort));
		s.setProxyToken(token);
		return null;
	}

	public Object event() throws InterruptedException {
		return events.poll(5, TimeUnit.SECONDS);
	}

	/** A MINA handler that makes one IoSessionP2pConnSession for each session when MINA creates it. */
	static class SessionDispatcher extends IoHandlerAdapter {
		final int clientType;

		SessionDispatcher(int clientType) {
			this.clientType = clientType;
		}

		static IoSessionP2pConnSession of(IoSession s) {
			return (IoSessionP2pConnSession) s.getAttribute(P2pConnSession.class.getName());
		}

		@Override
		public void sessionCreated(IoSession s) {
			s.setAttribute(P2pConnSession.class.getName(), new IoSessionP2pConnSession(clientType, s));
		}

		@Override
		public void messageReceived(IoSession s, Object message) throws Exception {
			of(s).messageReceived(s, message);
		}

		@Override
		public void sessionClosed(IoSession s) throws Exception {
			of(s).sessionClosed(s);
		}
	}

	/**
	 * A heartbeat over MINA TCP between an accepted and a connected session; then the accepted one,
	 * idle past its limit, is closed. Returns "c:m:signed,closed".
	 */
	public Object mina() throws Exception {
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		acceptor.setHandler(new SessionDispatcher(1));
		acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
		NioSocketConnector connector = new NioSocketConnector();
		connector.setHandler(new SessionDispatcher(0));
		try {
			IoSession client = connector.connect(acceptor.getLocalAddress()).awaitUninterruptibly().getSession();
			IoSessionP2pConnSession session = SessionDispatcher.of(client);
			RequestSender heartbeat = session.newRequestSender();
			heartbeat.setRequestActionName("/p2pHeartbeat");
			heartbeat.setHeader("e", "77");
			P2pTransferTool.setSign(heartbeat, signKey);
			Receiver r = send(heartbeat);
			String reply = r.getHeaderValue("c") + ":" + r.getHeaderValue("m") + ":" + P2pTransferTool.checkSign(r, signKey);
			IoSession accepted = acceptor.getManagedSessions().values().iterator().next();
			clock.addAndGet(25000);
			IoSessionP2pConnSession.checkTimeoutSession();
			accepted.getCloseFuture().awaitUninterruptibly(5000);
			return reply + "," + SessionDispatcher.of(accepted).isClosed() + "," + !accepted.isConnected();
		} finally {
			connector.dispose();
			acceptor.dispose();
		}
	}

	public Object shutdown() throws Exception {
		endpoint.shutdown();
		work.shutdownNow();
		return null;
	}

}
