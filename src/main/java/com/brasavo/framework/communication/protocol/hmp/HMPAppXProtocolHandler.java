/*
 * Converts between ByteBuffer frames and HMPAppPacket objects inside a protocol pipeline, and
 * routes each decoded packet to a waiting callback or to a service action. A frame is a one-byte
 * charset-name length and the name, a four-byte head length and a URL-style head such as
 * "action?key=value&...", then an optional four-byte body length and the body. On read, handleRead
 * decrypts the frame when a CryptoFactory is set and has handleDataPacket parse it; the R header
 * then sends the packet either to the ReceiveCallback found under getWaitKey(D) or to the
 * ServiceAction named by the head. On write, handleWrite adds the R/D headers, builds the frame
 * with toDataByteBuffer, encrypts it when a CryptoFactory is set, and registers the packet's
 * callback in the timeout pool under getWaitKey(sendId).
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.FrameworkContextUtil;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.AbstractProtocolHandler;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.CryptoFactory;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionManager;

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
 * HMP扩展协议处理器， <br>
 * 包头数据格式是纯URL数据，如“actionName?aa=XXX&bb=YYY&cc=ZZZ”。
 * 
 */
public class HMPAppXProtocolHandler extends AbstractProtocolHandler {

	
	private static final String DEFAULT_CHARSET = "UTF-8";
	
	/**
	 * Charset names are always encoded and decoded in ISO-8859-1, whatever charset the head itself
	 * uses.
	 */
	private static final String ISO_8859_1 = "ISO-8859-1";

	private static final char QUERY_START = '?';

	// 参数分隔符
	private static final String PARAM_SEPARATOR = "&";

	// 字段名和字段值分隔符
	private static final char NAME_VALUE_SEPARATOR = '=';

	// 字符常量'&'
	private static final char PARAM_SEPARATOR_CHAR = '&';

	// 响应标志，"0"表示false，"1"表示true
	private static final String HEAD_RESPONSE = "R";

	/**
	 * Header carrying the id a response answers; the reader parses it with Integer.parseInt and
	 * looks the id up through getWaitKey.
	 */
	private static final String HEAD_REQUESTID = "D";
	
	private static final String HEAD_TRUE = "1";
	
	private static final String HEAD_FALSE = "0";
	
	private HMPResponseSenderFactory senderFactory;
	
	private ServiceActionManager actionManager;
	
	/**
	 * Combined with this handler's hashCode and a request id in every wait key.
	 */
	private String waitKeyPrefix;
	
	private CryptoFactory cryptoFactory;

	public HMPAppXProtocolHandler(HMPResponseSenderFactory senderFactory,
			ServiceActionManager actionManager, String waitKeyPrefix , CryptoFactory cryptoFactory) {
		this.senderFactory = senderFactory;
		this.actionManager = actionManager;
		// A null or empty prefix is replaced by a fixed default, so keys always carry a non-empty
		// name.
		if(waitKeyPrefix == null || waitKeyPrefix.length() == 0) {
			waitKeyPrefix = "response@_*callbck%!-#";
		}
		this.waitKeyPrefix = waitKeyPrefix;
		this.cryptoFactory = cryptoFactory;
	}

	@Override
	protected boolean handleRead(ProtocolContext ctx) throws Exception {
		ByteBuffer appBuf = (ByteBuffer)ctx.getMessage();
		if(appBuf == null || appBuf.remaining() == 0) {
			ctx.getCommunicationHandle().getLogger().warning("data is empty!");
			return false;
		}
		
		// The id comes from a context attribute set by an earlier stage; a frame without it is
		// dropped.
		Integer id = (Integer)ctx.getAttribute("receive.request.id");
		if(id == null) {
			ctx.getCommunicationHandle().getLogger().warning("request id is empty!");
			return false;
		}
		SocketAddress receiveAddress = (SocketAddress)ctx.getAttribute("receive.source.address");
		try {
			if(cryptoFactory != null) {
				appBuf = cryptoFactory.decrypt(appBuf);
			}
		} catch (Exception ex) {
			// A decryption failure is logged and the frame dropped rather than thrown.
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": Decryption error!");
			return false;
		}
	
		HMPAppPacket appPacket = new HMPAppPacket();
		appPacket.setRemoteSendId(id);//设置远程发送请求的ID(会话ID)
		appPacket.setTransportProtocol(ctx.getCommunicationHandle().protocol());
		appPacket.setLocalAddress(ctx.getCommunicationHandle().getLocalAddress());
		appPacket.setRemoteAddress(receiveAddress);
		appPacket.setSenderFactory(senderFactory);
		
		//处理数据包，返回处理结果。true：继续传播，false：停止传播
		if(handleDataPacket(appPacket, ctx, appBuf, receiveAddress)) {
			// Removing R (and D below) keeps them out of the headers the callback or action sees.
			// Example: head "login?R=0&user=a" gives "0", which is not "1", so the request branch
			// runs.
			String responseFlag = appPacket.removeFirstHeaderValue(HEAD_RESPONSE);//获取事务响应标志
			if (HEAD_TRUE.equals(responseFlag)) {
				// 获取事务请求包序列号
				String requestIdText = appPacket.removeFirstHeaderValue(HEAD_REQUESTID);
				// A missing or non-numeric D throws NumberFormatException out of handleRead.
				int sendId = Integer.parseInt(requestIdText);
				// 获取发生者请求事务编号对应侦听器
				ReceiveCallback callback = (ReceiveCallback) ctx.getCommunicationHandle()
						.getTimeoutObjectPool().removeObject(getWaitKey(sendId));
				
				// No entry under the key (never registered, or already removed) means the response
				// is silently dropped.
				if (callback != null) {
					// Runs on the framework's work pool when both the context and its pool exist,
					// otherwise inline on the reading thread.
					if(FrameworkContextUtil.getFrameworkContext() != null && 
							FrameworkContextUtil.getFrameworkContext().getWorkThreadPool() != null) {
						FrameworkContextUtil.getFrameworkContext().getWorkThreadPool()
						.submit(newTask(ctx.getCommunicationHandle().getLogger(), callback, Integer.valueOf(sendId), null, appPacket));
					} else {
						callback.doReceiver(appPacket, sendId);
					}
				}
			} else if (actionManager != null) {//处理事务请求
				// The action is looked up by the name parsed from the head; unknown names are
				// ignored.
				ServiceAction action = actionManager.getAction(appPacket.getActionName());
				if (action != null) {
					if(FrameworkContextUtil.getFrameworkContext() != null && 
							FrameworkContextUtil.getFrameworkContext().getWorkThreadPool() != null) {
						FrameworkContextUtil.getFrameworkContext().getWorkThreadPool()
						.submit(newTask(ctx.getCommunicationHandle().getLogger(), null, null, action, appPacket));
					} else {
						action.service(appPacket);
					}
				}
			}
		}
		// Always false, so nothing propagates past this handler on the read side.
		return false;
	}
	
	/**
	 * Builds a task that runs the callback when both callback and sendId are set, else the action;
	 * any Throwable is logged at SEVERE so it does not escape into the pool.
	 */
	private static Runnable newTask(final Logger logger, final ReceiveCallback callback, final Integer sendId, 
			final ServiceAction action, final HMPAppPacket appPacket) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					
					if (callback != null && sendId != null) {
						callback.doReceiver(appPacket, sendId);
					} else if (action != null) {
						action.service(appPacket);
					}
				} catch(Throwable ex) {
					if(logger != null) {
						logger.log(Level.SEVERE, "", ex);
					}
				}
			}
		};
	}


	/**
	 * 获取本读事务侦听key值
	 * 
	 * @param id
	 *            请求事务编号
	 * @return 本读事务侦听key值
	 */
	protected Object getWaitKey(int id) {
		// Equality needs the same prefix, the same handler hashCode and the same id, so the read
		// side finds a callback only through a key built from the same values.
		return new XWaitKey(waitKeyPrefix, this.hashCode(), id);
	}
	
	/**
	 * equals and hashCode use the same three fields, so equal keys hash alike, which the pool
	 * lookup relies on.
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
	 * Decodes len bytes and advances the position by len. Array-backed buffers are decoded in
	 * place without copying; others are copied. Callers first check len <= remaining.
	 */
	private String getString(ByteBuffer packet, int len, String charset) throws UnsupportedEncodingException {
		byte[] array;
		int offset;
		if(packet.hasArray()) {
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
	 * 处理数据包，返回处理结果。true：继续传播，false：停止传播
	 * 
	 * @param appPacket 数据包对象
	 * @param ctx  协议上下文
	 * @param packet 接受到的数据包
	 * @return 返回处理结果。true：继续传播，false：停止传播
	 * @exception Exception 处理异常
	 */
	protected boolean handleDataPacket(HMPAppPacket appPacket, ProtocolContext ctx, ByteBuffer packet,  SocketAddress receiveAddress) throws Exception {
		if(!packet.hasRemaining()) {
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": Parsing protocol error, missing field CHARSET length");
			return false;
		}
		// The mask makes the length unsigned (0..255), matching the writer's 255-byte cap.
		// Example: a byte of 5 followed by "UTF-8".
		int len = packet.get() & 0xFF;
		if(len > packet.remaining()) {
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": Error parsing protocol, illegal CHARSET length: " + len);
			return false;
		}
		String charset = getString(packet, len, ISO_8859_1);
		
		if(packet.remaining() < 4) {
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": Parsing protocol error, missing field HEAD length");
			return false;
		}
		len = packet.getInt();
		// The head length is a signed int; negative values and values past the remaining bytes are
		// rejected.
		if(len < 0 || len > packet.remaining()) {
			ctx.getCommunicationHandle().getLogger().warning(receiveAddress + ": Parsing protocol error, illegal HEAD length: " + len);
			return false;
		}
		String url = getString(packet, len, charset);
		String actionName;
		// 请求事务URL地址编码
		int queryIndex = url.indexOf(QUERY_START);
		if(queryIndex != -1) {
			actionName = url.substring(0, queryIndex);
		} else {
			actionName = url;
		}
		
		appPacket.setCharset(charset);
		appPacket.setActionName(actionName);
		
		
		// No '?', or a '?' with nothing after it, yields no headers.
		if (url.length() > actionName.length() + 1) {
			String param = url.substring(actionName.length() + 1);
			StringTokenizer tokens = new StringTokenizer(param, PARAM_SEPARATOR);
			while (tokens.hasMoreTokens()) {
				String entry = tokens.nextToken();
				if (entry.length() <= 0) {
					continue;
				}
				int equalIndex = entry.indexOf(NAME_VALUE_SEPARATOR);
				if (equalIndex == -1) {
					continue;
				}
				// URLDecoder turns '+' into a space and throws IllegalArgumentException on a
				// malformed %-escape.
				String key = URLDecoder.decode(entry.substring(0, equalIndex),
						charset);
				String value = URLDecoder.decode(
						entry.substring(equalIndex + 1, entry.length()),
						charset);
				appPacket.addHeader(key, value);
			}
		}
		
		// The body is optional: fewer than four bytes left, or an out-of-range length, leaves the
		// packet without data and raises no error.
		if(packet.remaining() >= 4) {
			int plen = packet.getInt();//包体长度
			if(plen >= 0 && plen <= packet.remaining()) {
				byte[] data;
				int offset;
				
				if(!packet.hasArray()) {
					data = new byte[plen];
					packet.get(data);
					offset = 0;
				} else {
					// The array-backed path shares the received buffer's array and leaves its
					// position unchanged; the other path copies and advances.
					data = packet.array();
					offset = packet.arrayOffset() + packet.position();
				}
				appPacket.setData(data, offset, plen);
			}
		}
		// 传递
		ctx.setMessage(appPacket);
		return true;
	}
	
	@Override
	protected boolean handleWrite(ProtocolContext ctx) throws Exception {
		Object message = ctx.getMessage();
		// A null message stops processing; non-packet messages pass on unchanged.
		if (message == null) {
			return false;
		}
		// 不是事务数据包(无法处理)
		if (!(message instanceof HMPAppPacket)) {
			return true;
		}

		HMPAppPacket appPacket = (HMPAppPacket) ctx.getMessage();
		if(appPacket.getCharset() == null) {
			appPacket.setCharset(DEFAULT_CHARSET);
		}
		if (appPacket.isResponse()) {
			appPacket.addFirstHeader(HEAD_RESPONSE, HEAD_TRUE);
			// 用于在通信响应接收端定位侦听者
			appPacket.addFirstHeader(HEAD_REQUESTID, String.valueOf(appPacket.getRemoteRequestId()));
		}else{
			appPacket.addFirstHeader(HEAD_RESPONSE, HEAD_FALSE);
		}

		StringBuilder bu = new StringBuilder(128);
		// Each pair ends with '&', so the head keeps a trailing '&' (e.g. "ping?R=0&"); the
		// reader's tokenizer ignores the empty remainder.
		bu.append(appPacket.getActionName()).append(QUERY_START);
		for(Map.Entry<String, Object> entry : appPacket.getHeaderMap().entrySet()) {
			// Collections yield one key=value pair per element, using toString; values of any
			// other type are left out.
			if (entry.getValue() instanceof String) {
				bu.append(URLEncoder.encode(entry.getKey(), appPacket.getCharset())).append(NAME_VALUE_SEPARATOR)
						.append(URLEncoder.encode((String)entry.getValue(), appPacket.getCharset())).append(PARAM_SEPARATOR_CHAR);
			} else if (entry.getValue() instanceof Collection<?>) {
				Collection<?> values = (Collection<?>)entry.getValue();
				for (Object o : values) {
					bu.append(URLEncoder.encode(entry.getKey(), appPacket.getCharset()))
							.append(NAME_VALUE_SEPARATOR)
							.append(URLEncoder.encode(o.toString(), appPacket.getCharset())).append(
									PARAM_SEPARATOR_CHAR);
				}
			}
		}
		//返回一个已经反转的缓冲区
		ByteBuffer buf = toDataByteBuffer(bu.toString(), appPacket.getData(), appPacket.getDataOffset(), appPacket.getDataLength(), appPacket.getCharset());
		// Encryption covers the whole frame, including the charset field, matching handleRead,
		// which decrypts before parsing.
		if(cryptoFactory != null) {
			buf = cryptoFactory.encrypt(buf);
		}
		// 更换消息
		ctx.setMessage(buf);
		ctx.setAttribute("send.id", appPacket.getSendId());
		ctx.setAttribute("send.need.encrypt", Boolean.FALSE);
		ctx.setAttribute("send.msg.broadcast", appPacket.isBroadcast());
		
		//处理写事务请求，将要执行的ACTION加入等到侦听器
		final ReceiveCallback rcallback = appPacket.getReceiveCallback();
		if(rcallback != null) {
			ctx.getCommunicationHandle().getTimeoutObjectPool().addObject(getWaitKey(appPacket.getSendId()),
					rcallback, new TimeoutObjectPool.TimeoutCallback() {
						@Override
						public void onTimeout(Object key, Object object)
								throws Exception {
							rcallback.onWaitTimeout();
						}
					}, rcallback.getWaitTimeoutMills(), TimeUnit.MILLISECONDS);
		}
		return true;
	}

	/**
	 * Builds the frame described above; a null url returns null, and a null data array omits the
	 * body length and body.
	 */
	protected ByteBuffer toDataByteBuffer(String simpleUrl, byte[] data, int offset, int length, String charset) throws IllegalArgumentException {
		if(simpleUrl == null) {
			return null;
		}
		
		if(charset == null) {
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
			// Falls back to the platform default encoding if ISO-8859-1 is unavailable.
			charsetBytes = charset.getBytes();
		}
		// A name longer than 255 bytes cannot fit the unsigned length byte, so "UTF-8" is written
		// instead.
		if(charsetBytes.length > 255) {
			charsetBytes = DEFAULT_CHARSET.getBytes();
		}
		// Example: "UTF-8" (5 bytes), head "ping?R=0&" (9 bytes) and a 3-byte body give
		// 1+5+9+4+(3+4) = 26.
		int len = 1 + charsetBytes.length + urlBytes.length + 4 + (data == null ? 0 : (length + 4));
		
		ByteBuffer buffer = ByteBuffer.allocate(len);
		
		buffer.put((byte)charsetBytes.length);
		buffer.put(charsetBytes);
		
		buffer.putInt(urlBytes.length);
		buffer.put(urlBytes);
		

		if(data != null) {
			buffer.putInt(length);
			buffer.put(data, offset, length);
		}
		// Flipping sets the position to 0 and the limit to len, so the buffer is ready to be read
		// or sent.
		buffer.flip();
		return buffer;
	}
}
