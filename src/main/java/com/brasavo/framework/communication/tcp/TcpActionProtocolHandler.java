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

import java.io.UnsupportedEncodingException;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TCP的HMP动作层：帧内数据为加密后的 [charset长度][charset][url长度][url][数据长度][数据]，
 * url为“action?S=发送ID&amp;R=0|1&amp;D=请求ID&amp;...”，与P2P的TCP动作层格式相同。
 */
public class TcpActionProtocolHandler {

    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String ISO_8859_1 = "ISO-8859-1";
    private static final String HEAD_SEND_ID = "S";
    private static final String HEAD_RESPONSE = "R";
    private static final String HEAD_RQUESTID = "D";
    private static final String HEAD_TRUE = "1";
    private static final String HEAD_FALSE = "0";

    private final HMPResponseSenderFactory senderFactory;
    private final ServiceActionManager actionManager;
    private final CryptoFactory crypto;

    public TcpActionProtocolHandler(HMPResponseSenderFactory senderFactory, ServiceActionManager actionManager,
            CryptoFactory crypto) {
        this.senderFactory = senderFactory;
        this.actionManager = actionManager;
        this.crypto = crypto == null ? PlainCryptoFactory.getInstance() : crypto;
    }

    /**
     * 处理一帧数据：响应交给等待的ReceiveCallback，请求交给对应的action
     */
    public boolean handleRead(byte[] data, SocketAddress srcAddress, SocketAddress localAddress, Logger logger,
            TimeoutObjectPool pool) throws Exception {
        ByteBuffer appBuf;
        try {
            appBuf = crypto.decrypt(ByteBuffer.wrap(data));
        } catch (Exception ex) {
            logger.warning(srcAddress + ": Decryption error!");
            return false;
        }
        HMPAppPacket appPacket = new HMPAppPacket();
        appPacket.setTransportProtocol(TransportProtocol.TCP);
        appPacket.setLocalAddress(localAddress);
        appPacket.setRemoteAddress(srcAddress);
        appPacket.setSenderFactory(senderFactory);
        if (!handleDataPacket(appPacket, appBuf, srcAddress, logger)) {
            return false;
        }
        appPacket.setRemoteSendId(Integer.parseInt(appPacket.removeFirstHeaderValue(HEAD_SEND_ID)));
        ReceiveCallback callback = null;
        ServiceAction action = null;
        Integer sendId = null;
        if (HEAD_TRUE.equals(appPacket.removeFirstHeaderValue(HEAD_RESPONSE))) {
            sendId = Integer.valueOf(appPacket.removeFirstHeaderValue(HEAD_RQUESTID));
            callback = (ReceiveCallback) pool.removeObject(getWaitKey(sendId));
        } else if (actionManager != null) {
            action = actionManager.getAction(appPacket.getActionName());
        }
        if (callback == null && action == null) {
            return false;
        }
        Runnable task = newTask(logger, callback, sendId, action, appPacket);
        if (FrameworkContextUtil.getFrameworkContext() != null
                && FrameworkContextUtil.getFrameworkContext().getWorkThreadPool() != null) {
            FrameworkContextUtil.getFrameworkContext().getWorkThreadPool().submit(task);
        } else {
            task.run();
        }
        return true;
    }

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
     * 等待响应的key：处理器的hashCode使共用一个对象池的处理器互不干扰
     */
    protected Object getWaitKey(int id) {
        return new WaitKey(hashCode(), id);
    }

    private static final class WaitKey {
        private final int handlerHash;
        private final int id;

        WaitKey(int handlerHash, int id) {
            this.handlerHash = handlerHash;
            this.id = id;
        }

        @Override
        public int hashCode() {
            return 31 * handlerHash + id;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof WaitKey && ((WaitKey) obj).handlerHash == handlerHash && ((WaitKey) obj).id == id;
        }
    }

    private static String getString(ByteBuffer packet, int len, String charset) throws UnsupportedEncodingException {
        byte[] array = new byte[len];
        packet.get(array);
        return new String(array, charset);
    }

    protected boolean handleDataPacket(HMPAppPacket appPacket, ByteBuffer packet, SocketAddress receiveAddress,
            Logger logger) throws Exception {
        if (!packet.hasRemaining()) {
            logger.warning(receiveAddress + ": Parsing protocol error, missing field CHARSET length");
            return false;
        }
        int len = packet.get() & 0xff;
        if (len > packet.remaining()) {
            logger.warning(receiveAddress + ": Parsing protocol error, illegal CHARSET length: " + len);
            return false;
        }
        String charset = getString(packet, len, ISO_8859_1);
        if (packet.remaining() < 4) {
            logger.warning(receiveAddress + ": Parsing protocol error, missing field HEAD length");
            return false;
        }
        len = packet.getInt();
        if (len < 0 || len > packet.remaining()) {
            logger.warning(receiveAddress + ": Parsing protocol error, illegal HEAD length: " + len);
            return false;
        }
        String url = getString(packet, len, charset);
        int gindex = url.indexOf('?');
        String actionName = gindex == -1 ? url : url.substring(0, gindex);
        appPacket.setCharset(charset);
        appPacket.setActionName(actionName);
        if (gindex != -1) {
            StringTokenizer tokens = new StringTokenizer(url.substring(gindex + 1), "&");
            while (tokens.hasMoreTokens()) {
                String entry = tokens.nextToken();
                int eqIndex = entry.indexOf('=');
                if (eqIndex != -1) {
                    appPacket.addHeader(URLDecoder.decode(entry.substring(0, eqIndex), charset),
                            URLDecoder.decode(entry.substring(eqIndex + 1), charset));
                }
            }
        }
        if (packet.remaining() > 4) {
            int plen = packet.getInt();
            if (plen >= 0 && plen <= packet.remaining()) {
                byte[] data = new byte[plen];
                packet.get(data);
                appPacket.setData(data, 0, plen);
            }
        }
        return true;
    }

    /**
     * 编码并加密一个数据包；有ReceiveCallback时在对象池中等待响应
     */
    public ByteBuffer handleWrite(HMPAppPacket appPacket, TimeoutObjectPool pool) throws Exception {
        if (appPacket.getCharset() == null) {
            appPacket.setCharset(DEFAULT_CHARSET);
        }
        String charset = appPacket.getCharset();
        appPacket.addFirstHeader(HEAD_SEND_ID, String.valueOf(appPacket.getSendId()));
        if (appPacket.isResponse()) {
            appPacket.addFirstHeader(HEAD_RESPONSE, HEAD_TRUE);
            appPacket.addFirstHeader(HEAD_RQUESTID, String.valueOf(appPacket.getRemoteRequestId()));
        } else {
            appPacket.addFirstHeader(HEAD_RESPONSE, HEAD_FALSE);
        }
        StringBuilder bu = new StringBuilder(128).append(appPacket.getActionName()).append('?');
        for (Enumeration<String> names = appPacket.getHeaderNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            for (String value : appPacket.getHeaderValues(name)) {
                if (value != null) {
                    bu.append(URLEncoder.encode(name, charset)).append('=').append(URLEncoder.encode(value, charset))
                            .append('&');
                }
            }
        }
        byte[] urlBytes = bu.toString().getBytes(charset);
        byte[] charsetBytes = charset.getBytes(ISO_8859_1);
        byte[] data = appPacket.getData();
        ByteBuffer buf = ByteBuffer.allocate(1 + charsetBytes.length + 4 + urlBytes.length
                + (data == null ? 0 : 4 + appPacket.getDataLength()));
        buf.put((byte) charsetBytes.length).put(charsetBytes).putInt(urlBytes.length).put(urlBytes);
        if (data != null) {
            buf.putInt(appPacket.getDataLength()).put(data, appPacket.getDataOffset(), appPacket.getDataLength());
        }
        buf.flip();
        buf = crypto.encrypt(buf);
        final ReceiveCallback rcallback = appPacket.getReceiveCallback();
        if (rcallback != null) {
            pool.addObject(getWaitKey(appPacket.getSendId()), rcallback, new TimeoutObjectPool.TimeoutCallback() {
                @Override
                public void onTimeout(Object key, Object object) throws Exception {
                    rcallback.onWaitTimeout();
                }
            }, rcallback.getWaitTimeoutMills(), TimeUnit.MILLISECONDS);
        }
        return buf;
    }

}
