/*
 * Keeps track of live P2P connection sessions and indexes each one three ways. The main map is
 * keyed by remote address, session id and local port; the second index groups sessions by remote
 * peer id and name, and the third by remote address and local port. addP2pSession fills all three
 * indexes, notifies listeners and registers the manager as the session's close listener, so that
 * onClose can later undo the entries. Running as a periodic job, doRun closes idle sessions and
 * alternates between two kinds of round: one sends signed heartbeats, the other checks socket ack
 * times, resending dig-hole requests or closing silent sessions. Per-key locks keep a queue from
 * being dropped from an index while another thread is adding to it.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.JobTask;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.PlainCryptoFactory;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.p2p.action.P2pDigHoleAction;
import com.brasavo.framework.p2p.action.P2pHeartbeatAction;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class DefaultP2pConnSessionManager extends JobTask implements P2pConnSessionManager, P2pConnSessionCloseListener {
    /**
     * Main registry and source of truth for which session is current under a key; the key is built
     * from the remote InetSocketAddress, the session id and the local port.
     */
    protected ConcurrentHashMap<P2pSessionId, P2pConnSession> p2pConnSessionMap;
    /**
     * Per-peer index. A queue is removed once its last session leaves, so a key here means the
     * peer has at least one indexed session.
     */
    protected ConcurrentHashMap<PeerHost, ConcurrentLinkedQueue<P2pConnSession>> peerP2pSessionMap;
    /**
     * Index by socket binding (remote address plus local port), so several sessions sharing one
     * UDP path can be updated or probed together.
     */
    protected ConcurrentHashMap<SocketBindKey, ConcurrentLinkedQueue<P2pConnSession>> bySocketP2pSessionMap;
    /**
     * Copy-on-write list, so the notify loops can iterate safely while listeners are added or
     * removed from other threads.
     */
    protected CopyOnWriteArrayList<P2pConnSessionListener> p2pConnSessionListeners;
    /**
     * 按键加锁，保护会话队列的创建与移除
     */
    protected P2pKeyLockManager keyLockManager;
    /**
     * Maximum time since a session's active mills before doRun closes it; defaults to 15 seconds.
     */
    protected long connMaxTimeoutMills = 15000L;
    /**
     * Counts doRun calls; its parity picks whether a round sends heartbeats or checks socket acks.
     */
    protected volatile long jobTimes;

    public DefaultP2pConnSessionManager() {
        p2pConnSessionMap = new ConcurrentHashMap<>();
        p2pConnSessionListeners = new CopyOnWriteArrayList<>();
        peerP2pSessionMap = new ConcurrentHashMap<>();
        bySocketP2pSessionMap = new ConcurrentHashMap<>();
        keyLockManager = new P2pKeyLockManager();
    }

    public void setConnMaxTimeoutMills(long timeoutMills) {
        // Zero or negative values are ignored and the previous timeout is kept.
        if (timeoutMills > 0L) {
            this.connMaxTimeoutMills = timeoutMills;
        }
    }

    public long getConnMaxTimeoutMills() {
        return connMaxTimeoutMills;
    }

    @Override
    public Collection<P2pConnSession> getAllP2pConnSessions() {
        // Read-only but live view over the map's values, so it reflects later additions and
        // removals.
        return Collections.unmodifiableCollection(p2pConnSessionMap.values());
    }

    @Override
    public void addP2pConnSessionListener(P2pConnSessionListener listener) {
        if (listener != null) {
            this.p2pConnSessionListeners.add(listener);
        }

    }

    @Override
    public void removeP2pConnSessionListener(P2pConnSessionListener listener) {
        if (listener != null) {
            this.p2pConnSessionListeners.remove(listener);
        }
    }

    @Override
    public Collection<P2pConnSessionListener> getP2pConnSessionListeners() {
        return Collections.unmodifiableCollection(p2pConnSessionListeners);
    }

    @Override
    public JobTask getCheckConnectJob() {
        // The manager is itself the job, so scheduling the returned task runs doRun.
        return this;
    }

    @Override
    public void setP2pAckTime(SocketAddress remoteAddress, int localPort, boolean receive) {
        if (remoteAddress == null) return;
        // Built exactly as in addRemoteSocketRef, so it matches the key under which the sessions
        // were indexed.
        SocketBindKey key = new SocketBindKey(remoteAddress, localPort);
        ConcurrentLinkedQueue<P2pConnSession> queue = bySocketP2pSessionMap.get(key);
        if (queue != null) {
            long mills = 0L;
            for (P2pConnSession session : queue) {
                // The clock is read once, only when there is at least one session, and every
                // session on this socket gets the same timestamp.
                if (mills == 0) {
                    mills = P2pContextUtil.getContext().currentTimeMillis();
                }
                session.updateLastSocketAckMills(mills);
            }
        }
    }

    @Override
    public void closeAllSession() {
        // Removal from the maps is left to onClose, which each added session has registered as a
        // close listener; ConcurrentHashMap iteration does not fail if entries vanish during the
        // loop.
        for (P2pConnSession session : p2pConnSessionMap.values()) {
            session.close();
        }
    }

    protected void triggerClosed(P2pConnSession session, int reason) {
        // A failing listener is logged and skipped, so the remaining listeners are still notified.
        for (P2pConnSessionListener l : this.p2pConnSessionListeners) {
            try {
                l.onSessionClosed(session, reason);
            } catch (Exception e) {
                LogUtil.getLog().warn("回调P2pConnSessionListener.onClosed 异常", e);
            }
        }
    }

    /**
     * Drops the session from the socket index, then from its peer queue. The queue is emptied
     * without a lock and only re-checked under the peer lock before the key is deleted. Because
     * addToPeerHost offers under that same lock, a session added meanwhile keeps the queue alive.
     */
    protected void removeFromPeerHost(P2pConnSession session) {
        removeFromRemoteSocketRef(session);
        final PeerHost peerHost = new PeerHost(session.getRemotePeerId(), session.getRemotePeerName());
        ConcurrentLinkedQueue<P2pConnSession> queue = this.peerP2pSessionMap.get(peerHost);
        if (queue != null) {
            queue.remove(session);
            if (queue.peek() == null) {
                final Object lock = this.keyLockManager.getLock(peerHost);
                try {
                    synchronized (lock) {
                        // Re-read under the lock, since another thread may have removed or
                        // replaced the queue after the unlocked peek.
                        queue = this.peerP2pSessionMap.get(peerHost);
                        if (queue != null && queue.peek() == null) {
                            this.peerP2pSessionMap.remove(peerHost);
                        }
                    }
                } finally {
                    this.keyLockManager.releaseLock(lock);
                }

            }
        }
    }

    /**
     * Get-or-create and offer both happen inside the peer lock, so a concurrent removal cannot
     * delete the queue between the lookup and the offer.
     */
    protected void addToPeerHost(P2pConnSession session) {
        addRemoteSocketRef(session);
        final PeerHost peerHost = new PeerHost(session.getRemotePeerId(), session.getRemotePeerName());
        final Object lock = this.keyLockManager.getLock(peerHost);
        try {
            synchronized (lock) {
                ConcurrentLinkedQueue<P2pConnSession> queue = this.peerP2pSessionMap.get(peerHost);
                if (queue == null) {
                    queue = new ConcurrentLinkedQueue<>();
                    this.peerP2pSessionMap.put(peerHost, queue);
                }
                queue.offer(session);
            }
        } finally {
            this.keyLockManager.releaseLock(lock);
        }
    }

    private void removeFromRemoteSocketRef(P2pConnSession session) {
        // The local address must be an InetSocketAddress, or the cast throws; only its port goes
        // into the key.
        final SocketBindKey key = new SocketBindKey(session.getRemoteAddress(), ((InetSocketAddress) session.getLocalAddress()).getPort());
        ConcurrentLinkedQueue<P2pConnSession> queue = this.bySocketP2pSessionMap.get(key);
        if (queue != null) {
            queue.remove(session);
            // Same double check as in removeFromPeerHost: emptiness is confirmed again under the
            // key's lock before the entry is deleted.
            if (queue.peek() == null) {
                final Object lock = this.keyLockManager.getLock(key);
                try {
                    synchronized (lock) {
                        queue = this.bySocketP2pSessionMap.get(key);
                        if (queue != null && queue.peek() == null) {
                            this.bySocketP2pSessionMap.remove(key);
                        }
                    }
                } finally {
                    this.keyLockManager.releaseLock(lock);
                }
            }
        }
    }

    private void addRemoteSocketRef(P2pConnSession session) {
        final SocketBindKey key = new SocketBindKey(session.getRemoteAddress(), ((InetSocketAddress) session.getLocalAddress()).getPort());
        Object lock = this.keyLockManager.getLock(key);
        try {
            synchronized (lock) {
                ConcurrentLinkedQueue<P2pConnSession> queue = this.bySocketP2pSessionMap.get(key);
                if (queue == null) {
                    queue = new ConcurrentLinkedQueue<>();
                    this.bySocketP2pSessionMap.put(key, queue);
                }
                queue.offer(session);
            }
        } finally {
            this.keyLockManager.releaseLock(lock);
        }
    }

    @Override
    public void onClose(P2pConnSession session, int reason) {
        // Built the same way as in addP2pSession, so it finds the entry that the session was
        // stored under.
        final P2pSessionId sessionKey = new P2pSessionId((InetSocketAddress) session.getRemoteAddress(), session.getSessionId(), ((InetSocketAddress) session.getLocalAddress()).getPort());
        P2pConnSession oldSession = p2pConnSessionMap.get(sessionKey);
        if (oldSession == null) return;
        else if (oldSession != session) {
            removeFromPeerHost(session);
            triggerClosed(session, reason);
            return;
        }
        // Remove and compare again, because the entry may have been replaced or removed since the
        // get above.
        oldSession = p2pConnSessionMap.remove(sessionKey);
        if (oldSession == null) return;
        else if (oldSession != session) {
            removeFromPeerHost(oldSession);
            oldSession.removeP2pConnSessionCloseListener(this);
            if (!oldSession.isClosed()) {
                oldSession.close();
                triggerClosed(oldSession, reason);
                return;
            }
            return;
        }
        removeFromPeerHost(session);
        triggerClosed(session, reason);
    }

    /**
     * Sends a signed heartbeat carrying the current time as an echo value in header "e". A reply
     * must pass the signature check, have "SUCCESS" in header "c" and return the echo in header
     * "m", or the session is closed. Only a valid reply refreshes the active mills that doRun
     * compares against connMaxTimeoutMills.
     */
    protected void sendHeartBeats(final P2pConnSession session) {
        try {
            // The action name is the first value of the ActionMapping annotation on
            // P2pHeartbeatAction.
            final String P2P_P2P_HEARTBEAT_ACTION_NAME = P2pHeartbeatAction.class.getAnnotation(ActionMapping.class).value()[0];
            RequestSender sender = P2pContextUtil.getContext().getP2PUDPConnectionFactory().createUdpRequestSender(session);
            // Used only as an opaque echo token compared for equality, so the wall clock is enough
            // here.
            final String echoValue = String.valueOf(System.currentTimeMillis());
            sender.setRequestActionName(P2P_P2P_HEARTBEAT_ACTION_NAME);
            sender.setHeader("e", echoValue);
            P2pTransferTool.setSign(sender, session.getLocalSignKey());
            sender.doRequest(new SendCallback() {
                @Override
                public void onException(Throwable exception) {
                    LogUtil.getLog().warn(new StringBuilder("向远程主机--> ")
                            .append(session.getRemotePeerName()).append(":").append(session.getRemotePeerId())
                            .append(", ").append(session.getClientType()).append(", ").append(session.getRemoteAddress())
                            .append(" 发送心跳异常! ").append(exception.getMessage()).toString());
                }

                @Override
                public void onCompleted() {

                }
            }, new ReceiveCallback() {
                @Override
                public void onWaitTimeout() throws Exception {
                    LogUtil.getLog().warn(new StringBuilder("向远程主机--> ")
                            .append(session.getRemotePeerName()).append(":").append(session.getRemotePeerId())
                            .append(", ").append(session.getClientType()).append(", ").append(session.getRemoteAddress())
                            .append(" 发送心跳异常!  对方无应答").toString());
                }

                @Override
                public long getWaitTimeoutMills() {
                    // Waits 7 seconds for a reply; a timeout only logs, and the session stays
                    // until the idle check in doRun closes it.
                    return 7000L;
                }

                @Override
                public void doReceiver(Receiver receiver, int sendId) throws Exception {
                    if (!P2pTransferTool.checkSign(receiver, session)) {
                        LogUtil.getLog().warn(new StringBuilder("向远程主机--> ")
                                .append(session.getRemotePeerName()).append(":").append(session.getRemotePeerId())
                                .append(", ").append(session.getClientType()).append(", ").append(session.getRemoteAddress())
                                .append(" 发送心跳异常! 验签失败! ").toString());
                        session.close();
                        return;
                    }
                    if (!"SUCCESS".equals(receiver.getHeaderValue("c"))) {
                        LogUtil.getLog().warn(new StringBuilder("向远程主机--> ")
                                .append(session.getRemotePeerName()).append(":").append(session.getRemotePeerId())
                                .append(", ").append(session.getClientType()).append(", ").append(session.getRemoteAddress())
                                .append(" 发送心跳异常! 对方响应错误! ").append(receiver.getHeaderValue("c"))
                                .append(": ").append(receiver.getHeaderValue("m")).toString());
                        session.close();
                        return;
                    } else if (!echoValue.equals(receiver.getHeaderValue("m"))) {
                        LogUtil.getLog().warn(new StringBuilder("向远程主机--> ")
                                .append(session.getRemotePeerName()).append(":").append(session.getRemotePeerId())
                                .append(", ").append(session.getClientType()).append(", ").append(session.getRemoteAddress())
                                .append(" 发送心跳异常! 对方响应值错误").append(": ").append(receiver.getHeaderValue("m")).toString());
                        session.close();
                        return;
                    }
                    // The one place in this manager that refreshes a session's active time.
                    session.updateActiveMills();
                }
            });
        } catch (Exception ex) {
            // A failure to build or send is only logged; the session stays open, and its active
            // time stops advancing.
            LogUtil.getLog().warn(new StringBuilder("向远程主机--> ")
                    .append(session.getRemotePeerName()).append(":").append(session.getRemotePeerId())
                    .append(", ").append(session.getClientType()).append(", ").append(session.getRemoteAddress())
                    .append(" 发送心跳异常! ").append(ex.getMessage()).toString());
        }
    }

    @Override
    public Collection<P2pConnSession> getP2pConnSessions(String peerId, String peerName) {
        // A null id or name gives an empty list rather than null.
        if (peerId == null || peerName == null) return Collections.EMPTY_LIST;
        ConcurrentLinkedQueue<P2pConnSession> queue = this.peerP2pSessionMap.get(new PeerHost(peerId, peerName));
        if (queue == null) return Collections.EMPTY_LIST;
        // Read-only live view of the peer's queue, so it reflects sessions added or closed later.
        return Collections.unmodifiableCollection(queue);
    }

    @Override
    public Set<PeerHost> getAllPeerHosts() {
        // Live read-only key set; a peer disappears once its last session is removed.
        return Collections.unmodifiableSet(this.peerP2pSessionMap.keySet());
    }

    @Override
    public P2pConnSession getP2pSession(SocketAddress remoteAddress, String sessionId, int localAcceptPort) {
        if (remoteAddress == null || sessionId == null) return null;
        // The remote address must be an InetSocketAddress, or the cast throws.
        return p2pConnSessionMap.get(new P2pSessionId((InetSocketAddress) remoteAddress, sessionId, localAcceptPort));
    }

    @Override
    public void addP2pSession(final P2pConnSession session) {
        final P2pSessionId sessionKey = new P2pSessionId((InetSocketAddress) session.getRemoteAddress(), session.getSessionId(), ((InetSocketAddress) session.getLocalAddress()).getPort());
        // Stored first, so the session can be looked up before indexing and listener callbacks
        // run.
        P2pConnSession old = this.p2pConnSessionMap.put(sessionKey, session);
        // Adding the same instance again is a no-op, which avoids duplicate index entries and
        // duplicate created events.
        if (old != null && old == session) return;
        // Seeds the ack time, so the first ack-check round does not measure the age from zero and
        // close the session at once.
        session.updateLastSocketAckMills(P2pContextUtil.getContext().currentTimeMillis());
        addToPeerHost(session);
        try {
            for (P2pConnSessionListener l : this.p2pConnSessionListeners) {
                try {
                    l.onSessionCreated(session);
                } catch (Exception e) {
                    LogUtil.getLog().warn("回调P2pConnSessionListener.onSessionCreated 异常", e);
                }
            }
        } finally {
            try {
                // Registered in a finally block, so the manager still gets close events even if
                // the notify loop throws.
                session.addP2pConnSessionCloseListener(this);
            } finally {
                // The replaced session still has this manager as its close listener. On close,
                // onClose finds a different map entry and takes the first branch, clearing its
                // index entries without touching the map.
                if (old != null && old != session) {
                    LogUtil.getLog().warn(new StringBuilder("不应该存在的情况! 出现相同sesionId: ")
                            .append(session.getSessionId()).append(", 远端地址: ").append(session.getRemoteAddress())
                            .append(", 本地地址: ").append(session.getLocalAddress()).toString());
                    if (!old.isClosed()) {
                        old.close();
                    }
                }
            }
        }

        // 被动接收的连接若 30 秒内无后续操作则关闭
        if (session.getClientType() == 1) {
            // Skip the accept timeout if the session was replaced or removed while it was being
            // set up.
            if (this.p2pConnSessionMap.get(sessionKey) != session) {
                return;
            }
            // Registered in the context's timeout pool under a key wrapping the session key; when
            // 30000 ms pass, the callback logs and closes the session.
            P2pAcceptUseKey userKey = new P2pAcceptUseKey(sessionKey);
            P2pContextUtil.getContext().getTimeoutObjectPool().addObject(userKey, session,
                    new TimeoutObjectPool.TimeoutCallback() {
                        @Override
                        public void onTimeout(Object key, Object value) throws Exception {
                            P2pConnSession session = (P2pConnSession) value;
                            try {
                                LogUtil.getLog().warn(new StringBuilder("P2p接收到连接请求，未进行下一步操作，这将关闭连接! ")
                                        .append(session.getRemotePeerName()).append(":").append(session.getRemotePeerId())
                                        .append(", ").append(session.getRemoteAddress()).append(", ").append(session.getSessionId()).toString());
                            } finally {
                                session.close();
                            }
                        }
                    }, 30000L, TimeUnit.MILLISECONDS);

        }
    }

    @Override
    protected void doRun() throws Exception {
        // The first run makes the count 1, which is odd, so it is an ack-check round; the second
        // run sends heartbeats, and so on alternately.
        this.jobTimes++;
        boolean sendHeartBeat = this.jobTimes % 2L == 0L;
        // In ack-check rounds, a session whose socket has been silent for 6000 ms or more is
        // closed; silence of more than 2000 ms triggers a dig-hole resend.
        final long closeAfterMills = 6000L;
        final long digHoleAfterMills = 2000L;
        List<P2pConnSession> needClosedSessions = null;
        long currentMills = P2pContextUtil.getContext().currentTimeMillis();
        Set<SocketBindKey> digHoleSentKeys = null;
        P2pConnSession current;
        for (Iterator<Map.Entry<P2pSessionId, P2pConnSession>> it = this.p2pConnSessionMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<P2pSessionId, P2pConnSession> entry = it.next();
            if (entry.getValue().isClosed()) {
                // Re-read so that only an entry still mapping to this closed instance is purged,
                // not one replaced meanwhile.
                current = this.p2pConnSessionMap.get(entry.getKey());
                if (current == null) continue;
                if (current != entry.getValue()) continue;
                LogUtil.getLog().warn("不应该出现的情况，Map中出现已经关闭的连接，请检测回调是否出现异常！这将移除连接");
                // The iterator removes the entry from the map directly; no closed event is fired
                // on this path.
                it.remove();
                removeFromPeerHost(entry.getValue());
            } else if (currentMills - entry.getValue().getActiveMills() >= connMaxTimeoutMills) {
                if (needClosedSessions == null) {
                    needClosedSessions = new LinkedList<>();
                }
                // Closing is deferred until after the loop, because closing a session can call
                // back into onClose and change the maps.
                needClosedSessions.add(entry.getValue());
            } else if (sendHeartBeat) {
                sendHeartBeats(entry.getValue());
            } else {
                // Example: last ack at 1000. At 4000 the gap is 3000, which is above 2000 and
                // below 6000, so a dig-hole request is sent; at 7000 the gap is 6000 and the
                // session is closed.
                final long sinceLastAck = currentMills - entry.getValue().getLastSocketAckMills();
                if (sinceLastAck >= closeAfterMills) {
                    if (needClosedSessions == null) {
                        needClosedSessions = new LinkedList<>();
                    }
                    needClosedSessions.add(entry.getValue());
                } else if (sinceLastAck > digHoleAfterMills) {
                    // 每个套接字只补发一次打洞请求
                    if (digHoleSentKeys == null) {
                        digHoleSentKeys = new HashSet<>();
                    }
                    // Sessions sharing this socket key get a single dig-hole request per run.
                    final SocketBindKey key = new SocketBindKey(entry.getValue().getRemoteAddress(), ((InetSocketAddress) entry.getValue().getLocalAddress()).getPort());
                    if (!digHoleSentKeys.contains(key)) {
                        try {
                            // Sent in plain crypto without the cloud proxy and without callbacks,
                            // waiting 1000 ms for each ack and trying up to four times.
                            final String P2P_DIG_HOLE_ACTION_NAME = P2pDigHoleAction.class.getAnnotation(ActionMapping.class).value()[0];
                            RemoteConnection conn = P2pContextUtil.getContext().getP2PUDPConnectionFactory().createConnection(entry.getValue().getRemoteAddress());
                            final RequestSender digHoleSender = conn.createRequest();
                            digHoleSender.setRequestActionName(P2P_DIG_HOLE_ACTION_NAME);
                            digHoleSender.setHeader("a", "1");
                            digHoleSender.setAttribute("transfer.session.id", entry.getValue().getSessionId());
                            digHoleSender.setAttribute("send.wait.ack.timeout", 1000L);
                            digHoleSender.setAttribute("send.attempt.times", 4);
                            digHoleSender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
                            digHoleSender.setAttribute("ACTION_SEND_ENCRYPT_CRYPTO", PlainCryptoFactory.getInstance());
                            digHoleSender.doRequest(null, null);
                            // The key is recorded only after a successful send. If sending throws,
                            // this session is queued for closing, and the next session on the same
                            // socket will try again.
                            digHoleSentKeys.add(key);
                        } catch (Exception ex) {
                            if (needClosedSessions == null) {
                                needClosedSessions = new LinkedList<>();
                            }
                            needClosedSessions.add(entry.getValue());
                        }
                    }
                }
            }
        }
        if (needClosedSessions == null || needClosedSessions.isEmpty()) return;
        for (P2pConnSession session : needClosedSessions) {
            try {
                // Errors from close are swallowed, so the rest of the collected sessions are still
                // closed.
                session.close();
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Key of the socket index; two keys are equal when the remote address and local port are
     * equal.
     */
    private static class SocketBindKey {
        private SocketAddress remote;
        private int localPort;

        public SocketBindKey(SocketAddress remote, int localPort) {
            this.remote = remote;
            this.localPort = localPort;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SocketBindKey that = (SocketBindKey) o;
            return localPort == that.localPort &&
                    Objects.equals(remote, that.remote);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, as the maps require.
            return Objects.hash(remote, localPort);
        }
    }
}
