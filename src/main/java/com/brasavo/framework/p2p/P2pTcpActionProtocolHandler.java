/*
 * Decodes and encodes the TCP frame used for P2P actions and connects each decoded frame to either
 * a waiting reply callback or a service action. The frame is a one-byte charset-name length and
 * the name, then a four-byte head length and a URL-style head (action name, then URL-encoded query
 * pairs that become headers), then an optional four-byte data length and data. handleRead decrypts
 * the bytes, parses them with handleDataPacket into an HMPAppPacket, and strips the S/R/D headers.
 * A response is handed to the ReceiveCallback that handleWrite registered in the context's timeout
 * pool under the same wait key. A request goes to the ServiceAction named by the head. handleWrite
 * adds those headers, builds the frame with toDataByteBuffer, encrypts it, and registers the
 * packet's callback.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.TransportProtocol;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionGetter;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;
import com.brasavo.framework.p2p.action.SyncRunAction;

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

public class P2pTcpActionProtocolHandler {

	private static final String DEFAULT_CHARSET = "UTF-8";
	/**
	 * The charset name itself is always written and read as ISO-8859-1; only the head is decoded
	 * with the named charset.
	 */
	private static final String ISO_8859_1 = "ISO-8859-1";// 默认协议编码
	private static final Logger logger = Logger.getLogger(P2pTcpActionProtocolHandler.class.getName());
	private static final char QUESTION_MARK = '?';// url参数启示标志
	private static final String PARAM_SEPARATOR = "&";// url参数分割字符串
	private static final char EQUALS = '=';// url参数键值分割字符
	private static final char AMPERSAND = '&';// url参数分割字符
	/**
	 * Reserved header names that handleWrite adds and handleRead removes before dispatch: S is the
	 * sender's send id, R is "1" for a response or "0" otherwise, and D is the request id a
	 * response answers.
	 */
	private static final String HEAD_SEND_ID = "S";
	private static final String HEAD_RESPONSE = "R";
	private static final String HEAD_REQUESTID = "D";
	private static final String HEAD_TRUE = "1";
	private static final String HEAD_FALSE = "0";
	private HMPResponseSenderFactory senderFactory;
	private ServiceActionGetter actionManager;
	private CryptoFactory crypto;
	/**
	 * Random per-instance part of every wait key, so pending callbacks of different handlers
	 * sharing one timeout pool cannot match each other's ids.
	 */
	private final String waitKeyPrefix;

	public P2pTcpActionProtocolHandler(HMPResponseSenderFactory senderFactory, final ServiceActionGetter actionGetter,
			CryptoFactory crypto) {
		this.senderFactory = senderFactory;
		this.actionManager = actionGetter;
		waitKeyPrefix = RandomStringGenerator.getDefaultInstance().getNewString(32);
		// A null crypto is replaced by a pass-through, so decrypt and encrypt can be called on
		// every read and write without null checks.
		if (crypto == null) {
			crypto = new CryptoFactory() {
				@Override
				public ByteBuffer decrypt(ByteBuffer encryptBuffer) throws Exception {
					return encryptBuffer;
				}

				@Override
				public ByteBuffer encrypt(ByteBuffer dataBuf) throws Exception {
					return dataBuf;
				}
			};
		}
		this.crypto = crypto;
	}

	/**
	 * 处理数据
	 * 
	 * @return 此连接是否已过期(可以关闭)
	 */
	public boolean handleRead(byte[] data, SocketAddress srcAddress, SocketAddress localAddress, Object connection)
			throws Exception {
		// Returns false on every path, including this one; malformed or undecryptable input is
		// only logged and dropped.
		if (data == null || data.length == 0) {
			logger.warning("数据为空!");
			return false;
		}
		ByteBuffer appBuf = ByteBuffer.wrap(data);
		try {
			appBuf = crypto.decrypt(appBuf);
		} catch (Exception ex) {
			logger.warning("解密错误!");
			return false;
		}
		HMPAppPacket appPacket = new HMPAppPacket();
		// Stored as "tcp.connection"; P2pTransferTool.getP2pConnSession reads this attribute back
		// to find the connection's session.
		if (connection != null) {
			appPacket.setAttribute("tcp.connection", connection);
		}
		appPacket.setTransportProtocol(TransportProtocol.TCP);
		appPacket.setLocalAddress(localAddress);
		appPacket.setRemoteAddress(srcAddress);
		appPacket.setSenderFactory(senderFactory);
		// False means the frame was malformed and has been logged, so nothing is dispatched.
		if (handleDataPacket(appPacket, appBuf, srcAddress)) {
			String remoteSendId = appPacket.removeFirstHeaderValue(HEAD_SEND_ID);
			// A missing or non-numeric S header makes Integer.parseInt throw, which propagates out
			// of handleRead.
			appPacket.setRemoteSendId(Integer.parseInt(remoteSendId));
			String responseFlag = appPacket.removeFirstHeaderValue(HEAD_RESPONSE);
			if (HEAD_TRUE.equals(responseFlag)) {
				String requestIdText = appPacket.removeFirstHeaderValue(HEAD_REQUESTID);
				Integer sendId = Integer.valueOf(requestIdText);
				// removeObject hands each pending callback out once, so a second reply carrying
				// the same request id finds null and is ignored.
				ReceiveCallback callback = (ReceiveCallback) P2pContextUtil.getContext().getTimeoutObjectPool()
						.removeObject(getWaitKey(sendId));
				if (callback != null) {
					// Replies are delivered on the reading thread, not on the work pool.
					Runnable r = newTask(logger, callback, sendId, null, appPacket);
					r.run();
				}
				return false;
			}
			if (actionManager != null) {
				ServiceAction action = actionManager.getAction(appPacket.getActionName());
				if (action != null) {
					Runnable r = newTask(logger, null, null, action, appPacket);
					// SyncRunAction runs on the calling thread; other actions go to the work pool
					// when a context and pool exist, and otherwise also run inline.
					if (action instanceof SyncRunAction) {
						r.run();
					} else if (P2pContextUtil.getContext() != null
							&& P2pContextUtil.getContext().getWorkThreadPool() != null) {
						P2pContextUtil.getContext().getWorkThreadPool().submit(r);
					} else {
						r.run();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Builds a task that prefers the callback when both callback and sendId are given, else runs
	 * the action; every Throwable is logged so nothing escapes to the pool or reading thread.
	 */
	private static Runnable newTask(final Logger logger, final ReceiveCallback callback, final Integer sendId,
			final ServiceAction action, final HMPAppPacket appPacket) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					if ((callback != null) && (sendId != null)) {
						callback.doReceiver(appPacket, sendId);
					} else if (action != null) {
						action.service(appPacket);
					}
				} catch (Throwable ex) {
					if (logger != null) {
						logger.log(Level.SEVERE, "", ex);
					}
				}
			}
		};
	}

	protected Object getWaitKey(int id) {
		// The key mixes the random prefix, this handler's hashCode and the send id; handleWrite
		// and handleRead must both build it through here to match.
		return new XWaitKey(waitKeyPrefix, hashCode(), id);
	}

	/**
	 * Value key for the timeout pool: two keys are equal only when name, handler hash and id all
	 * match.
	 */
	private static final class XWaitKey {
		private String name;
		private int handlerHash;
		private int id;

		public XWaitKey(String name, int handlerHash, int id) {
			this.name = name;
			this.handlerHash = handlerHash;
			this.id = id;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + id;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + handlerHash;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			XWaitKey other = (XWaitKey) obj;
			if (id != other.id)
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (handlerHash != other.handlerHash)
				return false;
			return true;
		}

	}

	/**
	 * Decodes len bytes and advances the position by len; a heap buffer is read straight from its
	 * backing array at arrayOffset plus position, while any other buffer is copied first.
	 */
	private String getString(ByteBuffer packet, int len, String charset) throws UnsupportedEncodingException {
		byte[] array;
		int offset;
		if (packet.hasArray()) {
			array = packet.array();
			offset = packet.arrayOffset() + packet.position();
			packet.position(packet.position() + len);
		} else {
			array = new byte[len];
			packet.get(array);
			offset = 0;
		}
		return new String(array, offset, len, charset);
	}

	/**
	 * Example: bytes 05 "UTF-8", int 10, "ping?a=1&b" give charset UTF-8, action "ping" and header
	 * a=1; "b" has no '=' and is skipped.
	 */
	protected boolean handleDataPacket(HMPAppPacket appPacket, ByteBuffer packet, SocketAddress receiveAddress)
			throws Exception {
		if (!packet.hasRemaining()) {
			logger.warning(receiveAddress + "解析协议错误,缺少域CHARSET长度");
			return false;
		}
		// Masking makes the signed byte an unsigned length from 0 to 255.
		int len = packet.get() & 0xff;
		if (len > packet.remaining()) {
			logger.warning(receiveAddress + "解析协议错误,CHARSET长度非法:" + len);
			// 编码长度非法
			return false;
		}
		String charset = getString(packet, len, ISO_8859_1);
		if (packet.remaining() < 4) {
			logger.warning(receiveAddress + "解析协议错误,缺少域HEAD长度");
			return false;
		}
		len = packet.getInt();
		// getInt is signed, so a negative length is rejected along with one longer than the bytes
		// left.
		if (len < 0 || len > packet.remaining()) {
			logger.warning(receiveAddress + "解析协议错误,HEAD长度非法:" + len);
			return false;
		}
		String url = getString(packet, len, charset);
		String actionName;
		int queryIndex = url.indexOf(QUESTION_MARK);
		if (queryIndex != -1) {
			actionName = url.substring(0, queryIndex);
		} else {
			actionName = url;
		}
		appPacket.setCharset(charset);
		appPacket.setActionName(actionName);
		// Only text after "?" is parsed, so "ping?" (length 5, action length 4) yields no headers.
		if (url.length() > actionName.length() + 1) {
			String param = url.substring(actionName.length() + 1);
			StringTokenizer tokens = new StringTokenizer(param, PARAM_SEPARATOR);
			while (tokens.hasMoreTokens()) {
				String entry = tokens.nextToken();
				if (entry.length() <= 0)
					continue;
				int eqIndex = entry.indexOf(EQUALS);
				if (eqIndex == -1)
					continue;
				String key = URLDecoder.decode(entry.substring(0, eqIndex), charset);
				String value = URLDecoder.decode(entry.substring(eqIndex + 1, entry.length()), charset);
				appPacket.addHeader(key, value);
			}
		}
		// The data section is optional: with fewer than 4 bytes left or a length beyond what
		// remains, no data is set and the frame still counts as valid.
		if (packet.remaining() >= 4) {
			int plen = packet.getInt();
			if (plen <= packet.remaining()) {
				byte[] data;
				int offset;
				if (!packet.hasArray()) {
					data = new byte[plen];
					packet.get(data);
					offset = 0;
				} else {
					// Heap data is shared with the received buffer rather than copied, and the
					// buffer's position is left at the start of the data.
					data = packet.array();
					offset = packet.arrayOffset() + packet.position();
				}
				appPacket.setData(data, offset, plen);
			}
		}
		return true;
	}

	public ByteBuffer handleWrite(HMPAppPacket appPacket) throws Exception {
		if (appPacket.getCharset() == null)
			appPacket.setCharset(DEFAULT_CHARSET);
		// Reserved headers are added with addFirstHeader, the counterpart of the
		// removeFirstHeaderValue calls in handleRead.
		String sendId = String.valueOf(appPacket.getSendId());
		appPacket.addFirstHeader(HEAD_SEND_ID, sendId);
		if (appPacket.isResponse()) {
			appPacket.addFirstHeader(HEAD_RESPONSE, HEAD_TRUE);
			appPacket.addFirstHeader(HEAD_REQUESTID, String.valueOf(appPacket.getRemoteRequestId()));
		} else {
			appPacket.addFirstHeader(HEAD_RESPONSE, HEAD_FALSE);
		}
		StringBuilder bu = new StringBuilder(128);
		// "?" is always written and every pair ends with "&"; the reader skips the resulting empty
		// tail.
		bu.append(appPacket.getActionName()).append(QUESTION_MARK);
		Enumeration<String> headNames = appPacket.getHeaderNames();
		while (headNames.hasMoreElements()) {
			String name = headNames.nextElement();
			String[] strs = appPacket.getHeaderValues(name);
			if (strs == null || strs.length <= 0)
				continue;
			for (String str : strs) {
				if (str == null)
					continue;
				bu.append(URLEncoder.encode(name, appPacket.getCharset())).append(EQUALS)
						.append(URLEncoder.encode(str, appPacket.getCharset())).append(AMPERSAND);
			}
		}

		ByteBuffer buf = toDataByteBuffer(bu.toString(), appPacket.getData(), appPacket.getDataOffset(),
				appPacket.getDataLength(), appPacket.getCharset());

		// The callback is registered only after encryption, so a failing encrypt throws before any
		// wait entry is created.
		buf = crypto.encrypt(buf);
		final ReceiveCallback rcallback = appPacket.getReceiveCallback();
		if (rcallback != null) {
			// When no reply arrives within the callback's own wait time, the pool calls
			// onWaitTimeout.
			P2pContextUtil.getContext().getTimeoutObjectPool().addObject(getWaitKey(appPacket.getSendId()), rcallback,
					new TimeoutObjectPool.TimeoutCallback() {
						@Override
						public void onTimeout(Object key, Object object) throws Exception {
							rcallback.onWaitTimeout();
						}
					}, rcallback.getWaitTimeoutMills(), TimeUnit.MILLISECONDS);
		}
		return buf;
	}

	/**
	 * Example: charset "UTF-8" (5 bytes), a 10-byte head and 3 data bytes give 1+5+10+4+(3+4) = 27
	 * bytes; with null data the data length field is omitted.
	 */
	protected ByteBuffer toDataByteBuffer(String simpleUrl, byte[] data, int offset, int length, String charset)
			throws IllegalArgumentException {
		if (simpleUrl == null)
			return null;
		if (charset == null) {
			charset = DEFAULT_CHARSET;
		}
		byte[] urlBytes;
		try {
			urlBytes = simpleUrl.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		byte[] charsetBytes;
		try {
			charsetBytes = charset.getBytes(ISO_8859_1);
		} catch (UnsupportedEncodingException e) {
			charsetBytes = charset.getBytes();
		}
		// The length field is one byte, so a name longer than 255 bytes cannot be written and
		// "UTF-8" is used in its place.
		if (charsetBytes.length > 255) {
			charsetBytes = DEFAULT_CHARSET.getBytes();
		}
		// 编码长度(1)+编码字节+头长度(4)+头字节+数据长度(4)+数据(length)
		int len = 1 + charsetBytes.length + urlBytes.length + 4 + (data == null ? 0 : (length + 4));
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.put((byte) charsetBytes.length);
		buffer.put(charsetBytes);
		buffer.putInt(urlBytes.length);
		buffer.put(urlBytes);

		if (data != null) {
			buffer.putInt(length);
			buffer.put(data, offset, length);
		}
		// Flips so the returned buffer reads from the charset length byte to the end of what was
		// written.
		buffer.flip();
		return buffer;
	}

}
