/*
 * Decodes and encodes HMP packets carried in TCP frames, reusing the parsing and encoding of
 * P2pTcpActionProtocolHandler. handleRead decrypts a frame, fills an HMPAppPacket and strips the
 * send-id and response headers. It then routes the packet either to the ReceiveCallback waiting
 * under the request id in a TimeoutObjectPool or to the ServiceAction registered for its action
 * name. handleWrite encodes a packet and, when a reply is expected, parks its callback in a pool
 * until the reply arrives or the wait times out. Replies find their callbacks only if both methods
 * are given the same pool.
 */
package com.brasavo.framework.communication.tcp;

import com.brasavo.framework.FrameworkContextUtil;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.TransportProtocol;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.PlainCryptoFactory;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;
import com.brasavo.framework.p2p.P2pTcpActionProtocolHandler;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TCP的HMP动作层，数据格式与P2P的TCP动作层相同；等待响应的对象池和日志由调用者给出（没有日志时用本类的日志），
 * 请求在框架的工作线程池中执行（没有时在当前线程执行）。
 */
public class TcpActionProtocolHandler extends P2pTcpActionProtocolHandler {

    /**
     * Single-letter header keys for the sender's id, the response flag and, on responses, the id
     * of the request being answered. HEAD_TRUE is the flag value that marks a response.
     */
    private static final String HEAD_SEND_ID = "S";
    private static final String HEAD_RESPONSE = "R";
    private static final String HEAD_REQUESTID = "D";
    private static final String HEAD_TRUE = "1";
    private static final Logger LOGGER = Logger.getLogger(TcpActionProtocolHandler.class.getName());

    private final HMPResponseSenderFactory senderFactory;
    private final ServiceActionManager actionManager;
    private final CryptoFactory crypto;

    public TcpActionProtocolHandler(HMPResponseSenderFactory senderFactory, ServiceActionManager actionManager,
            CryptoFactory crypto) {
        super(senderFactory, actionManager, crypto);
        this.senderFactory = senderFactory;
        this.actionManager = actionManager;
        // The parent gets the crypto exactly as given, while this class falls back to
        // PlainCryptoFactory for null so that decrypt is never called on a null reference.
        this.crypto = crypto == null ? PlainCryptoFactory.getInstance() : crypto;
    }

    /**
     * 处理一帧数据：响应交给等待的ReceiveCallback，请求交给对应的action
     */
    public boolean handleRead(byte[] data, SocketAddress srcAddress, SocketAddress localAddress, Logger logger,
            TimeoutObjectPool pool) throws Exception {
        if (logger == null) {
            logger = LOGGER;
        }
        ByteBuffer appBuf;
        try {
            // If decryption fails, the failure is logged and the frame is dropped by returning
            // false instead of throwing.
            appBuf = crypto.decrypt(ByteBuffer.wrap(data));
        } catch (Exception ex) {
            logger.warning(srcAddress + ": Decryption error!");
            return false;
        }
        // The packet records where it came from and the factory an action needs to reply to it.
        HMPAppPacket appPacket = new HMPAppPacket();
        appPacket.setTransportProtocol(TransportProtocol.TCP);
        appPacket.setLocalAddress(localAddress);
        appPacket.setRemoteAddress(srcAddress);
        appPacket.setSenderFactory(senderFactory);
        // The parent does the parsing, and a false result drops the frame.
        if (!handleDataPacket(appPacket, appBuf, srcAddress)) {
            return false;
        }
        // The send-id header is removed so that actions see only application headers. A missing or
        // non-numeric value makes parseInt throw NumberFormatException out of this method.
        appPacket.setRemoteSendId(Integer.parseInt(appPacket.removeFirstHeaderValue(HEAD_SEND_ID)));
        ReceiveCallback callback = null;
        ServiceAction action = null;
        Integer sendId = null;
        // A response is matched to the waiting callback through its request-id header, and
        // anything else is looked up by action name. Example: headers S=7, R=1, D=42 give remote
        // send id 7 and take the callback waiting under getWaitKey(42). With
        // HashTimeoutObjectPool, removeObject also cancels that callback's timeout.
        if (HEAD_TRUE.equals(appPacket.removeFirstHeaderValue(HEAD_RESPONSE))) {
            sendId = Integer.valueOf(appPacket.removeFirstHeaderValue(HEAD_REQUESTID));
            callback = (ReceiveCallback) pool.removeObject(getWaitKey(sendId));
        } else if (actionManager != null) {
            action = actionManager.getAction(appPacket.getActionName());
        }
        // A reply whose callback has already timed out, or a request for an unknown action, is
        // dropped with false.
        if (callback == null && action == null) {
            return false;
        }
        Runnable task = newTask(logger, callback, sendId, action, appPacket);
        // The work runs on the framework's work pool when one is configured, so the reading thread
        // is not held. Otherwise it runs inline before this method returns.
        if (FrameworkContextUtil.getFrameworkContext() != null
                && FrameworkContextUtil.getFrameworkContext().getWorkThreadPool() != null) {
            FrameworkContextUtil.getFrameworkContext().getWorkThreadPool().submit(task);
        } else {
            task.run();
        }
        return true;
    }

    /**
     * Exactly one of callback and action is non-null here. Anything either throws is logged at
     * SEVERE and not passed on.
     */
    private static Runnable newTask(final Logger logger, final ReceiveCallback callback, final Integer sendId,
            final ServiceAction action, final HMPAppPacket appPacket) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (callback != null) {
                        callback.doReceiver(appPacket, sendId);
                    } else {
                        action.service(appPacket);
                    }
                } catch (Throwable ex) {
                    logger.log(Level.SEVERE, "", ex);
                }
            }
        };
    }

    /**
     * 编码并加密一个数据包；有ReceiveCallback时在给出的对象池中等待响应
     */
    public ByteBuffer handleWrite(HMPAppPacket appPacket, TimeoutObjectPool pool) throws Exception {
        // The callback is taken off before the parent encodes and restored in finally, so the
        // parent does not register it itself. The packet keeps its callback even if encoding
        // throws.
        final ReceiveCallback rcallback = appPacket.getReceiveCallback();
        ByteBuffer buf;
        // 父类会在P2P上下文的对象池中等待，这里改为在给出的对象池中等待
        appPacket.setReceiveCallback(null);
        try {
            buf = handleWrite(appPacket);
        } finally {
            appPacket.setReceiveCallback(rcallback);
        }
        // The key is getWaitKey of the packet's send id, read after encoding. handleRead derives
        // the same key from a response's request-id header. On timeout, the callback's
        // onWaitTimeout runs.
        if (rcallback != null) {
            pool.addObject(getWaitKey(appPacket.getSendId()), rcallback, new TimeoutObjectPool.TimeoutCallback() {
                @Override
                public void onTimeout(Object key, Object object) throws Exception {
                    rcallback.onWaitTimeout();
                }
            }, rcallback.getWaitTimeoutMills(), TimeUnit.MILLISECONDS);
        }
        // Returns the encoded and encrypted buffer; the caller is responsible for sending it.
        return buf;
    }

}
