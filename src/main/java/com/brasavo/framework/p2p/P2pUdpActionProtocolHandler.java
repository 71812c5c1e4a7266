/*
 * Converts between this handler's packet objects and the UDP wire format for named actions. The
 * format is a 1-byte action-name length, the UTF-8 action name, then an encrypted body: a 1-byte
 * charset length, the charset name, a 4-byte header length, URL-encoded key=value pairs joined by
 * '&', and an optional 4-byte data length followed by the data. handleRead parses and decrypts the
 * body, checks the session header, then hands the packet either to a waiting ReceiveCallback or to
 * a ServiceAction. handleWrite builds the same layout and encrypts it. It also registers the
 * packet's callback in the communication handle's timeout pool, where handleRead later finds it by
 * the same wait key.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPActionCrypto;
import com.brasavo.framework.communication.protocol.hmp.HMPAppPacket;
import com.brasavo.framework.communication.protocol.hmp.HMPResponseSenderFactory;
import com.brasavo.framework.p2p.action.SyncRunAction;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * 用于HMP协议的数据包的编码和解码
 *
 */
public class P2pUdpActionProtocolHandler extends AbstractProtocolHandler {

	// 应用传递的文本信息都采用的字符集
	private static final String DEFAULT_CHARSET = "UTF-8";

	// 解析字符集长度的头部信息使用的字符集为ISO-8859-1
	private static final String ISO_8859_1 = "ISO-8859-1";
	
	// 自定义头部信息中，键值对之间用&隔开
	private static final String PARAM_SEPARATOR = "&";

	// 自定义头部信息中，key与value用=号隔开
	private static final char KEY_VALUE_SEPARATOR = '=';

	// 自定义头部信息中，键值对之间用char &隔开
	private static final char PARAM_SEPARATOR_CHAR = '&';

	// 是否是一个应答的标识
	private static final String HEAD_RESPONSE = "R";

	// 应答包中，如果包是应答，则该字段是请求包的返回ID
	private static final String HEAD_REQUESTID = "D";

	// 1表示true
	private static final String HEAD_TRUE = "1";

	// 0表示false
	private static final String HEAD_FALSE = "0";

	// session字段
	private static final String HEAD_SESSION_ID = "S";

	// 设置到接收包中，用于应答发送
	private HMPResponseSenderFactory senderFactory;

	// 如果不为空则执行对应的action
	private ServiceActionManager actionManager;
	
	// 数据加解密
	private HMPActionCrypto crypto;
	
	// 存储接收回调时使用的等待key前缀
	private final String waitKeyPrefix;
	
	/**
	 * The sender factory is attached to every received packet, and the crypto is applied to every
	 * body in both directions; neither is null-checked here.
	 */
	public P2pUdpActionProtocolHandler(HMPResponseSenderFactory senderFactory, ServiceActionManager actionManager, HMPActionCrypto crypto, String waitKeyPrefix) {
		this.senderFactory = senderFactory;
		this.actionManager = actionManager;
		// A null prefix becomes "abcd", so wait keys are always built from a non-null name.
		if(waitKeyPrefix==null){
			waitKeyPrefix = "abcd";
		}
		this.waitKeyPrefix = waitKeyPrefix;
		this.crypto = crypto;
	}

	/**
	 * 处理通讯数据的接收过程
	 * 
	 * ctx.getMessage()对应的数据格式为接收时的字节缓存ByteBuffer
	 */
	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		// The source address, request id and source-type attributes are read from the context,
		// which an earlier stage is expected to have filled in.
		SocketAddress receiveAddress = (SocketAddress) ctx.getAttribute("receive.source.address");
		ByteBuffer appBuf = (ByteBuffer) ctx.getMessage();
		
		if (appBuf == null || appBuf.remaining() == 0) {
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": data is empty!");
			return false;
		}

		Integer id = (Integer) ctx.getAttribute("receive.request.id");
		if (id == null) {
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": request id is empty!");
			return false;
		}

		// The length is read as an unsigned byte, so the action name is 0 to 255 bytes, matching
		// the 255-byte limit that handleWrite enforces.
		int actionNameBytesLen = (appBuf.get() & 0xFF);
		if (actionNameBytesLen > appBuf.remaining()) {
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": parsing protocol error, illegal ACTION_NAME length: " + actionNameBytesLen);
			return false;
		}

		// getString moves the buffer position past the name, so everything after it starts at the
		// encrypted body.
		String actionName = getString(appBuf, actionNameBytesLen, DEFAULT_CHARSET);

		//消息来源辅助云服务器
		Object sourceType = ctx.getAttribute("MSG_FROM_SOURCE_TYPE");
		// The source counts as the cloud only when the attribute is the Integer 1; any other value
		// or type takes the session-checked path.
		boolean isFromCloudMessage = sourceType!=null&&sourceType instanceof Integer&&(Integer)sourceType==1;
		
		if (!appBuf.hasRemaining()) {
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": missing data!");
			return false;
		}
		
		// The smallest valid body is 9 bytes: 1 for the charset length, 4 for the header length
		// and 4 for the data length, with an empty charset, header and data. The check runs on the
		// still-encrypted bytes.
		if (appBuf.remaining() < 9) {
			// CHARSET + HEAD长度 + 数据长度, 空charset+空head+空data长度是9
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": data length error! " + appBuf.remaining());
			return false;
		}

		try {
			// The decrypted buffer replaces the original, and the action name is passed so the
			// crypto can act per action; any failure drops the packet.
			appBuf = crypto.decrypt(appBuf, actionName, ctx);
		} catch (Exception ex) {
			ctx.getCommunicationHandle().getLogger().warning("Decryption error! data from: " + receiveAddress);
			return false;
		}
		
		HMPAppPacket appPacket = new HMPAppPacket();
		// 接收包的接收ID
		appPacket.setRemoteSendId(id);
		appPacket.setTransportProtocol(ctx.getCommunicationHandle().protocol());
		appPacket.setLocalAddress(ctx.getCommunicationHandle().getLocalAddress());
		appPacket.setActionName(actionName);
		appPacket.setRemoteAddress(receiveAddress);
		appPacket.setSenderFactory(senderFactory);
		
		if(sourceType!=null){
			appPacket.setAttribute("MSG_FROM_SOURCE_TYPE", sourceType);
		}

		Object proxyEntry = ctx.getAttribute("USE_CLOUD_PROXY_ENTRY");
		if(proxyEntry!=null){
			appPacket.setAttribute("USE_CLOUD_PROXY_ENTRY", proxyEntry);
		}
		
		// This fills the charset, headers and data from the decrypted body and sets the packet as
		// the context message.
		if (!handleDataPacket(appPacket, ctx, appBuf, receiveAddress)) {
			return false;
		}

		// For cloud-sourced packets the S header is not required and is not removed, so it stays
		// among the headers if present.
		if(!isFromCloudMessage){
			//如果来自辅助云端，是不需要数据包中携带sessionid的
			//身份验证
			String sessionId = appPacket.removeFirstHeaderValue(HEAD_SESSION_ID);
			if (sessionId == null || sessionId.length() == 0) {
				ctx.getCommunicationHandle().getLogger().warning("Session id error! data from: " + receiveAddress + ", sessionId missing!");
				return false;
			}
			
			appPacket.setAttribute("transfer.session.id", sessionId);
		}

		// Only the value "1" marks a response; a missing flag or "0" falls through to action
		// dispatch.
		String responseFlag = appPacket.removeFirstHeaderValue(HEAD_RESPONSE);
		if (HEAD_TRUE.equals(responseFlag)) {
			String requestIdValue = appPacket.removeFirstHeaderValue(HEAD_REQUESTID);
			if (requestIdValue == null || requestIdValue.length() == 0) {
				ctx.getCommunicationHandle().getLogger().warning("Request id error! data from: " + receiveAddress + ", requestId missing!");
				return false;
			}
			
			int sendId;
			try {
				sendId = Integer.parseInt(requestIdValue);
			} catch (Exception ex) {
				ctx.getCommunicationHandle().getLogger().warning("Request id error! data from: " + receiveAddress + ", requestId not a int value! requestId:" + requestIdValue);
				return false;
			}
			// The key is rebuilt from the D header exactly as handleWrite built it from the send
			// id, so only a callback registered by this handler instance with the same prefix is
			// found. Removing it here means each response is delivered at most once; if nothing
			// waits, the response is dropped.
			ReceiveCallback callback = (ReceiveCallback) ctx.getCommunicationHandle().getTimeoutObjectPool().removeObject(getWaitKey(sendId));
			if (callback != null) {
				Runnable r = newTask(ctx.getCommunicationHandle().getLogger(), callback, sendId, null, appPacket);
				r.run();
			}
			
			// Responses never reach action dispatch.
			return false;
		}


		if (actionManager != null) {
			
			ServiceAction action = actionManager.getAction(appPacket.getActionName());
			if (action != null) {
				Runnable r = newTask(ctx.getCommunicationHandle().getLogger(), null, null, action, appPacket);
				// SyncRunAction runs on the receiving thread. Other actions go to the shared work
				// pool when one is available, and otherwise also run inline.
				if(action instanceof SyncRunAction){
					r.run();
				}
				else if(P2pContextUtil.getContext()!=null&&P2pContextUtil.getContext().getWorkThreadPool()!=null){
					P2pContextUtil.getContext().getWorkThreadPool().submit(r);
				}
				else{
					r.run();
				}
			}
		}

		// Every path through handleRead returns false, on success as well as on rejection.
		return false;
	}

	/**
	 * Packages either a callback delivery or an action call as a Runnable, so the same task can
	 * run inline or on the work pool.
	 */
	private static Runnable newTask(final Logger logger,final ReceiveCallback callback,final Integer sendId,final ServiceAction action,final HMPAppPacket appPacket){
		return new Runnable() {
			@Override
			public void run() {
				// The callback branch wins when both a callback and a send id are given. Any
				// Throwable is logged at SEVERE and swallowed, so a failing handler never
				// propagates out of run().
				try {
					if (callback!=null&&sendId!=null) {
						callback.doReceiver(appPacket, sendId);
					}
					else if (action!=null) {
						action.service(appPacket);
					}
				} catch (Throwable ex) {
					if(logger!=null){
						logger.log(Level.SEVERE, "", ex);
					}
				}
			}
		};
	}
	
	
	/**
	 * 由key前缀、本处理器的hashcode和请求ID组成等待回调的key
	 * @param id
	 * @return
	 */
	protected Object getWaitKey(int id){
		// Including this handler's hashCode() keeps two handlers that share a prefix from matching
		// each other's pending requests in one timeout pool.
		return new XWaitKey(waitKeyPrefix, hashCode(), id);
	}

	/**
	 * Value key for the timeout pool. equals and hashCode both cover the name, handler hash and
	 * id, so a key rebuilt on receive matches the one stored on send.
	 */
	private static final class XWaitKey {

		public XWaitKey(String name, int handlerHash, int id){
			this.name = name;
			this.handlerHash = handlerHash;
			this.id = id;
		}
		
		private String name;
		private int handlerHash;
		private int id;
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
	 * The caller must ensure len bytes remain. Either way the buffer position advances by len and
	 * the String is decoded from the bytes it skipped.
	 */
	private String getString(ByteBuffer packet, int len, String charset) throws UnsupportedEncodingException {
		byte[] array;
		int offset;
		// An array-backed buffer is decoded straight from its backing array, offset by arrayOffset
		// plus position, without an intermediate copy.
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
	 * 检测数据包是否合法，并解析出数据包字段值
	 */
	protected boolean handleDataPacket(HMPAppPacket appPacket, ProtocolContext ctx, ByteBuffer packet, SocketAddress receiveAddress) {
		try {
			// 编码
			if (!packet.hasRemaining()) {
				ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": Parsing protocol error, missing field CHARSET length");
				return false;
			}

			// An unsigned byte, so the charset name is 0 to 255 bytes.
			int len = packet.get() & 0xFF;
			if (len > packet.remaining()) {
				ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": Error parsing protocol, illegal CHARSET length: " + len);
				return false;
			}

			//********* 根据编码解析出头部信息和业务数据 ************
			String charset = getString(packet, len, ISO_8859_1);
			// The charset name itself is read as ISO-8859-1, and the name it yields is then used
			// to decode the header strings.
			appPacket.setCharset(charset);

			if (packet.remaining() < 4) {
				// 头部长度字段占四个字节
				ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": Parsing protocol error, missing field HEAD length");
				return false;
			}
			
			//取出头部信息
			len = packet.getInt();
			// A zero or negative header length means no headers and nothing is skipped.
			if (len > 0) {
				if (len > packet.remaining()) {
					ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": Parsing protocol error, illegal HEAD length: " + len);
					return false;
				}

				// 依照编码检出头部信息字符串
				String headString = getString(packet, len, charset);
				// For example, "S=abc&R=0&k=a%20b" gives headers S=abc, R=0 and k="a b". Entries
				// without '=' are ignored.
				StringTokenizer tokens = new StringTokenizer(headString, PARAM_SEPARATOR);
				while (tokens.hasMoreTokens()) {
					String entry = tokens.nextToken();
					if (entry.length() == 0) {
						continue;
					}
					int separatorIndex = entry.indexOf(KEY_VALUE_SEPARATOR);
					if (separatorIndex == -1) {
						continue;
					}
					// Key and value are each URL-decoded separately, so an encoded '&' or '='
					// inside them survives the split.
					String key = URLDecoder.decode(entry.substring(0, separatorIndex), charset);
					String value = URLDecoder.decode(entry.substring(separatorIndex + 1, entry.length()), charset);
					appPacket.addHeader(key, value);
				}
			}
			
			//取出数据段信息
			if (packet.remaining() >= 4) {
				// 有数据
				int plen = packet.getInt();
				// The data section is optional. If fewer than 4 bytes remain, or the declared
				// length exceeds what is left, the packet carries no data.
				if (plen <= packet.remaining()) {
					byte[] data;
					int offset;
					if (!packet.hasArray()) {
						data = new byte[plen];
						packet.get(data);
						offset = 0;
					} else {
						data = packet.array();
						offset = packet.arrayOffset() + packet.position();
					}

					appPacket.setData(data, offset, plen);
				}
			}

			// From here on the context message is the parsed packet instead of the raw ByteBuffer.
			ctx.setMessage(appPacket);
			return true;
		} catch (Exception ex) {
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": Parse error, illegal packet!");
			return false;
		}
	}

	/**
	 * 对已有数据包进行数据封装
	 */
	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		Object message = ctx.getMessage();
		if (message == null) {
			return false;
		}
		// Messages of any other type pass through unchanged with true; only a null message returns
		// false.
		if (!(message instanceof HMPAppPacket)) {
			return true;
		}

		HMPAppPacket appPacket = (HMPAppPacket) ctx.getMessage();
		if (appPacket.getCharset() == null) {
			appPacket.setCharset(DEFAULT_CHARSET);
		}

		// For a response, D carries the peer's request id, which the peer's handleRead uses to
		// find its waiting callback.
		if (appPacket.isResponse()) {
			// 应答包需要带上请求包的ID
			appPacket.addFirstHeader(HEAD_RESPONSE, HEAD_TRUE);
			appPacket.addFirstHeader(HEAD_REQUESTID, String.valueOf(appPacket.getRemoteRequestId()));
		} else {
			appPacket.addFirstHeader(HEAD_RESPONSE, HEAD_FALSE);
		}
		if (appPacket.getActionName() == null || appPacket.getActionName().length() == 0) {
			ctx.getCommunicationHandle().getLogger().warning("ActionName sent is null or empty, discard and do not send");
			handleWriteExceptionCallback(ctx, new IOException("ActionName sent is null or empty, discard and do not send"));
			return false;
		}

		byte[] actionNameBytes = appPacket.getActionName().getBytes(DEFAULT_CHARSET);
		int actionNameLen = actionNameBytes.length;
		// The length must fit in the single unsigned prefix byte that handleRead reads back. For
		// example, a 300-byte name is rejected and the write callback gets an IOException.
		if (actionNameLen > 0xFF) {
			ctx.getCommunicationHandle().getLogger().warning("actionName length is too large, greater than 255 bytes, discard and not send: " + actionNameLen);
			handleWriteExceptionCallback(ctx, new IOException("actionName length is too large, greater than 255 bytes, discard and not send: " + actionNameLen));
			return false;
		}

		Boolean isCloudAction = (Boolean)ctx.getAttribute("CLOUD_ACTION_HANDLE");
		// Unless CLOUD_ACTION_HANDLE is true, the session id becomes the S header that handleRead
		// requires on non-cloud packets.
		if (isCloudAction == null ||!isCloudAction) {
			//不是云端操作的数据包，都需要带上会话ID
			String sessionId = (String) ctx.getAttribute("transfer.session.id");
			if (sessionId == null || sessionId.length() == 0) {
				ctx.getCommunicationHandle().getLogger().warning("sessionId not set! actionName:"+appPacket.getActionName());
				handleWriteExceptionCallback(ctx, new IOException("sessionId not set! actionName:"+appPacket.getActionName()));
				return false;
			}
			appPacket.addFirstHeader(HEAD_SESSION_ID, sessionId.toString());
		}

		// headerMap非空，则要组装自定义头headBuf
		StringBuilder headBuf = new StringBuilder(128);

		// String values become one key=value pair, and each element of a Collection value repeats
		// the key. Values of any other type are not sent.
		if (appPacket.getHeaderMap() != null && !appPacket.getHeaderMap().isEmpty()) {
			for (Map.Entry<String, Object> entry : appPacket.getHeaderMap().entrySet()) {
				if (entry.getValue() instanceof String) {
					if (headBuf.length() > 0) {
						headBuf.append(PARAM_SEPARATOR_CHAR);
					}

					headBuf.append(URLEncoder.encode(entry.getKey(), appPacket.getCharset())).append(KEY_VALUE_SEPARATOR)
							.append(URLEncoder.encode((String) entry.getValue(), appPacket.getCharset()));
				} else if (entry.getValue() instanceof Collection) {
					Collection<?> values = (Collection<?>) entry.getValue();
					for (Object o : values) {
						if (headBuf.length() > 0) {
							headBuf.append(PARAM_SEPARATOR_CHAR);
						}

						headBuf.append(URLEncoder.encode(entry.getKey(), appPacket.getCharset())).append(KEY_VALUE_SEPARATOR)
								.append(URLEncoder.encode(o.toString(), appPacket.getCharset()));
					}
				}
			}
		}

		// 数据段编码, headBuf是编码前的头部信息
		ByteBuffer buf = toDataByteBuffer(headBuf.toString(), appPacket.getData(), appPacket.getDataOffset(), appPacket.getDataLength(), appPacket.getCharset());
		// Only the body is encrypted; the action name stays in clear so the receiver can pass it
		// to decrypt.
		try{
			buf = crypto.encrypt(buf, appPacket.getActionName(), ctx);
		}
		catch(Exception ex){
			ctx.getCommunicationHandle().getLogger().warning("Encryption error! "+ex.getMessage());
			handleWriteExceptionCallback(ctx, new IOException("Encryption error! "+ex.getMessage()));
			return false;
		}
		
		
		// actionNameLen(1字节)+actionName(actionNameLen字节)
		ByteBuffer sendBuf = ByteBuffer.allocate(actionNameLen + 1 + buf.remaining());
		// For example, the action "ping" with a 27-byte encrypted body gives 1 + 4 + 27 = 32
		// bytes, flipped ready for reading.
		sendBuf.put((byte) actionNameLen);
		sendBuf.put(actionNameBytes);
		sendBuf.put(buf);
		sendBuf.flip();

		ctx.setMessage(sendBuf);
		// send.id carries the packet's send id to later stages, and the same id forms the wait key
		// below.
		ctx.setAttribute("send.id", appPacket.getSendId());
		ctx.setAttribute("send.need.encrypt", false); //下个处理器不需要再进行加密

		// 如果有接收回调，登记等待key，超时后通知回调
		final ReceiveCallback rcallback = appPacket.getReceiveCallback();
		// The callback is stored under getWaitKey(sendId). If no response removes it within
		// getWaitTimeoutMills milliseconds, the pool calls onWaitTimeout.
		if (rcallback != null) {
			// 将 id->callback  的映射增加进去，一旦有相应收到，将立即回调
			ctx.getCommunicationHandle().getTimeoutObjectPool().addObject(getWaitKey(appPacket.getSendId()), rcallback, new TimeoutObjectPool.TimeoutCallback() {
				@Override
				public void onTimeout(Object key, Object object) throws Exception {
					rcallback.onWaitTimeout();
				}
			}, rcallback.getWaitTimeoutMills(), TimeUnit.MILLISECONDS);
		}

		return true;
	}

	/**
	 * 数据内容依照编码字符集转换成 ByteBuffer
	 * 
	 * @param headString
	 * @param data
	 * @param offset
	 * @param length
	 * @param charset
	 * @return
	 * @throws IllegalArgumentException
	 */
	protected ByteBuffer toDataByteBuffer(String headString, byte[] data, int offset, int length, String charset) throws IllegalArgumentException {
		if (charset == null) {
			charset = DEFAULT_CHARSET;
		}

		byte[] headBytes;
		// An empty or null header string is written as a zero header length with no header bytes.
		if (headString != null && headString.length() > 0) {
			try {
				headBytes = headString.getBytes(charset);
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException(e);
			}

		} else {
			headBytes = new byte[0];
		}

		byte[] charsetBytes;
		try {
			charsetBytes = charset.getBytes(ISO_8859_1);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		
		// A charset name longer than 255 bytes cannot fit the length byte, so the UTF-8 name is
		// written instead.
		if (charsetBytes.length > 0xff) {
			charsetBytes = DEFAULT_CHARSET.getBytes();
		}


		// For example, with charset "UTF-8" (5 bytes), head "S=x" (3 bytes) and 10 data bytes, the
		// size is 1 + 5 + 4 + 3 + 4 + 10 = 27. With null data the 4-byte length field is omitted
		// too.
		int len = 1 + charsetBytes.length + 4 + headBytes.length + (data == null ? 0 : 4 + length);

		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.put((byte) charsetBytes.length);
		buffer.put(charsetBytes);

		buffer.putInt(headBytes.length);
		if (headBytes.length > 0) {
			buffer.put(headBytes);
		}

		if (data != null) {
			buffer.putInt(length);
			buffer.put(data, offset, length);
		}

		// The buffer is flipped so remaining() equals the bytes written, which handleWrite uses to
		// size the send buffer.
		buffer.flip();
		return buffer;
	}
}
