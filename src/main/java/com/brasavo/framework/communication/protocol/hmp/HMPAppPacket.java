/*
 * HMP application message, used both as a received packet and as an outgoing one. Headers are kept
 * in an insertion-ordered map whose value is a single String or, once a key repeats, a list of
 * Strings, and the add and remove helpers switch between these two forms. The payload is a
 * reference to the caller's array plus an offset and a length, not a copy. A reply to the packet
 * is built by the injected response sender factory, and the receive callback waits for the reply
 * to an outgoing request.
 */
package com.brasavo.framework.communication.protocol.hmp;

import com.brasavo.framework.communication.AppProtocolPacket;
import com.brasavo.framework.communication.SimpleAttributeHolder;
import com.brasavo.framework.communication.TransportProtocol;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.Sender;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HMP应用层数据包：动作名、header（值为String或多个值的Collection）、数据和发送属性。
 */
public class HMPAppPacket extends SimpleAttributeHolder implements AppProtocolPacket, Sender {

	/**
	 * 发送ID序列，每个JVM从随机值开始，使重启的客户端不会被接收端当作重复消息丢弃。
	 */
	protected static final AtomicInteger IDSEQ = new AtomicInteger(new Random().nextInt());

	/**
	 * Id this packet is sent under. It is set from outside through setSendId and is not assigned
	 * in this class.
	 */
	private int sendId;

	/**
	 * Id the peer gave the received message. getRemoteRequestId returns this same field.
	 */
	private int remoteSendId;

	private String actionName;

	private String charset;

	/**
	 * Each value is either a String or a Collection of Strings, and the header helpers rely on
	 * that. The field is not final because addFirstHeader swaps in a new map.
	 */
	private Map<String, Object> headerMap = new LinkedHashMap<String, Object>();

	/**
	 * Kept by reference, with dataOffset and dataLength marking the slice in use.
	 */
	private byte[] data;

	private int dataOffset;

	private int dataLength;

	private boolean response;

	private boolean broadcast;

	/**
	 * HMPAppProtocolHandler reads this flag and copies it into the send.need.encrypt context
	 * attribute.
	 */
	private boolean needEncrypt;

	private SocketAddress remoteAddress;

	private SocketAddress localAddress;

	/**
	 * TcpActionProtocolHandler.handleRead sets this to TCP for the packets it reads.
	 */
	private TransportProtocol transportProtocol;

	/**
	 * createResponse needs this factory and throws IOException when it is null.
	 */
	private HMPResponseSenderFactory senderFactory;

	/**
	 * Reply handler for an outgoing request. TcpActionProtocolHandler.handleWrite parks it in a
	 * timeout pool keyed by the send id.
	 */
	private ReceiveCallback receiveCallback;

	public int getSendId() {
		return sendId;
	}

	public void setSendId(int sendId) {
		this.sendId = sendId;
	}

	@Override
	public int getRemoteSendId() {
		return remoteSendId;
	}

	public void setRemoteSendId(int remoteSendId) {
		this.remoteSendId = remoteSendId;
	}

	/**
	 * 响应对应的请求ID，即setRemoteSendId设置的远程发送ID。
	 */
	public int getRemoteRequestId() {
		return remoteSendId;
	}

	@Override
	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	@Override
	public String getCharset() {
		return charset;
	}

	@Override
	public void setCharset(String charset) {
		this.charset = charset;
	}

	public Map<String, Object> getHeaderMap() {
		return headerMap;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void addHeader(String key, String value) {
		// The first value is stored as a plain String, a second value turns the entry into an
		// ArrayList holding both, and later values are appended. Example: adding "a", "b" and "c"
		// to key k stores "a", then [a, b], then [a, b, c].
		Object old = headerMap.get(key);
		if (old == null) {
			headerMap.put(key, value);
		} else if (old instanceof Collection) {
			((Collection<String>) old).add(value);
		} else {
			List<String> values = new ArrayList<String>();
			values.add((String) old);
			values.add(value);
			headerMap.put(key, values);
		}
	}

	/**
	 * 把值作为该header的第一个值，并把该header移到最前面。
	 */
	public void addFirstHeader(String key, String value) {
		// The new list holds the given value first and then any existing values. Example: existing
		// [x, y] plus value z gives [z, x, y].
		List<String> values = new ArrayList<String>();
		values.add(value);
		String[] old = getHeaderValues(key);
		if (old != null) {
			Collections.addAll(values, old);
		}
		// A LinkedHashMap cannot move an existing key to the front, so the map is rebuilt with
		// this key inserted first. A single value is stored as a String to keep the one-value
		// form, and callers still holding the map from getHeaderMap keep the old instance.
		headerMap.remove(key);
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put(key, values.size() == 1 ? value : values);
		map.putAll(headerMap);
		headerMap = map;
	}

	/**
	 * 移除并返回该header的第一个值。
	 */
	@SuppressWarnings("unchecked")
	public String removeFirstHeaderValue(String key) {
		// For a List, the first element is removed, and a list left with one element collapses
		// back to a String; for example [a, b] returns a and leaves b. Otherwise the whole entry
		// is removed and its String returned, or null if the key is absent.
		Object old = headerMap.get(key);
		if (old instanceof List) {
			List<String> values = (List<String>) old;
			String first = values.remove(0);
			if (values.size() == 1) {
				headerMap.put(key, values.get(0));
			}
			return first;
		}
		headerMap.remove(key);
		return (String) old;
	}

	@Override
	public void setHeader(String key, String value) {
		// Replaces every existing value of the key with one String.
		headerMap.put(key, value);
	}

	@Override
	public void resetHeader() {
		headerMap.clear();
	}

	@Override
	public String getHeaderValue(String name) {
		// Returns null when the key is absent or maps to an empty collection.
		String[] values = getHeaderValues(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	/**
	 * Turns either stored form into a new array, converting elements with toString and keeping
	 * null elements as null. A missing key gives null, not an empty array.
	 */
	public String[] getHeaderValues(String name) {
		Object value = headerMap.get(name);
		if (value == null) {
			return null;
		}
		if (value instanceof Collection) {
			Collection<?> values = (Collection<?>) value;
			String[] strs = new String[values.size()];
			int i = 0;
			for (Object o : values) {
				strs[i++] = o == null ? null : o.toString();
			}
			return strs;
		}
		return new String[] { value.toString() };
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		// The key set is copied, so the enumeration is not affected by later header changes or by
		// addFirstHeader replacing the map.
		return Collections.enumeration(new ArrayList<String>(headerMap.keySet()));
	}

	public void setData(byte[] data, int offset, int length) {
		this.data = data;
		this.dataOffset = offset;
		this.dataLength = length;
	}

	@Override
	public void setSendData(byte[] data) {
		// A null array is recorded with offset 0 and length 0.
		setData(data, 0, data == null ? 0 : data.length);
	}

	@Override
	public void setSendData(byte[] data, int dataOffset, int dataLength) {
		setData(data, dataOffset, dataLength);
	}

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public int getDataOffset() {
		return dataOffset;
	}

	@Override
	public int getDataLength() {
		return dataLength;
	}

	public boolean isResponse() {
		return response;
	}

	public void setResponse(boolean response) {
		this.response = response;
	}

	@Override
	public boolean isBroadcast() {
		return broadcast;
	}

	@Override
	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}

	@Override
	public void setNeedEncrypt(boolean needEncrypt) {
		this.needEncrypt = needEncrypt;
	}

	@Override
	public boolean isNeedEncrypt() {
		return needEncrypt;
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(SocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	@Override
	public SocketAddress getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(SocketAddress localAddress) {
		this.localAddress = localAddress;
	}

	public void setTransportProtocol(TransportProtocol transportProtocol) {
		this.transportProtocol = transportProtocol;
	}

	public void setSenderFactory(HMPResponseSenderFactory senderFactory) {
		this.senderFactory = senderFactory;
	}

	@Override
	public ResponseSender createResponse() throws IOException {
		if (senderFactory == null) {
			throw new IOException("no response sender factory!");
		}
		return senderFactory.createResponseSender(this);
	}

	public ReceiveCallback getReceiveCallback() {
		return receiveCallback;
	}

	public void setReceiveCallback(ReceiveCallback receiveCallback) {
		this.receiveCallback = receiveCallback;
	}

}
