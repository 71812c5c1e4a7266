/*
 * Static helpers for received P2P messages: finding the message's P2pConnSession, building simple
 * responses that carry a result code, message and timestamp, and signing or checking signatures. A
 * signature covers the action name, the sorted headers other than the signature header as
 * "?k=v&k=v", a comma and the key, an optional comma and session id, and then the body bytes. That
 * input is digested with MD5, HmacSHA256 or SHA-256, chosen by the "t" header with MD5 as the
 * fallback. The digest is passed through BytesTool.compressBytes. The checkSign methods recompute
 * this string from the received headers and compare it with the "g" header.
 */
package com.brasavo.framework.p2p;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.Sender;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import org.apache.mina.core.session.IoSession;
import org.glassfish.grizzly.Connection;

public class P2pTransferTool {
	// 签名串分隔字符
	private static final char QUESTION_MARK = '?';
	private static final char AMPERSAND = '&';
	private static final char EQUALS = '=';
	public static final String SIGN_CHASET = "UTF-8";
	public static final String ATTR_DISPATCH_SERVICE_ACTION_GETTER = "ATTR_DISPATCH_SERVICE_ACTION_GETTER";
	// 协议头名
	public static final String HEAD_NAME_SIGN_TYPE = "t";
	public static final String HEAD_NAME_SIGN = "g";
	public static final String HEAD_NAME_OPTION = "op";
	public static final String HEAD_NAME_RESPCODE = "c";
	public static final String HEAD_NAME_RESPMSG = "m";
	public static final String HEAD_NAME_TIMEMILLS = "e";
	// 返回码
	public static final String RESP_CODE_SUCCESS = "SUCCESS";
	public static final String RESP_CODE_PARAM_ERROR = "PARAM_ERROR";
	public static final String RESP_CODE_SIGN_ERROR = "SIGN_ERROR";
	public static final String RESP_CODE_PERMISSION_ERROR = "PERMISSION_ERROR";
	public static final String RESP_CODE_ROUTE_ERROR = "ROUTE_ERROR";
	public static final String RESP_CODE_SYS_ERROR = "SYS_ERROR";
	public static final String RESP_CODE_REQUEST_ERROR = "REQUEST_ERROR";
	public static final String RESP_CODE_FILE_NOT_FOUND = "FILE_NOT_FOUND";
	public static final String RESP_CODE_SERVICE_ERROR = "RESP_CODE_SERVICE_ERROR";
	public static final String RESP_CODE_NOT_FULLY_STATRED = "RESP_CODE_NOT_FULLY_STATRED";
	public static final String RESP_CODE_NOT_RESTORING_SETTINGS = "RESP_CODE_NOT_RESTORING_SETTINGS";
	public static final String RESP_CODE_METHOD_NOTFOUND = "RESP_CODE_METHOD_NOTFOUND";// 接口不存在
	// 上下文Key
	public static final String CTX_REQ_LOCAL_ADDRESS = "localAddress";
	public static final String CTX_REQ_REMOTE_ADDRESS = "remoteAddress";

	/**
	 * Looks first at the "tcp.connection" attribute: a Grizzly Connection, a MINA IoSession or a
	 * P2pConnSession itself. For those three types their result, even null, is returned; otherwise
	 * the session id attribute and the session manager are used.
	 */
	public static P2pConnSession getP2pConnSession(Receiver receiver) {
		Object conn = receiver.getAttribute("tcp.connection");
		if (conn != null) {
			if (conn instanceof Connection) {
				return (P2pConnSession) ((Connection) conn).getAttributes()
						.getAttribute(P2pConnSession.class.getName());
			} else if (conn instanceof IoSession) {
				return (P2pConnSession) ((IoSession) conn).getAttribute(P2pConnSession.class.getName());
			} else if (conn instanceof P2pConnSession) {
				return (P2pConnSession) conn;
			}
		}

		// Without a session id no lookup is possible; the warning names the action, plus ".op"
		// when an op header exists, and the sender.
		String sessionId = getSessionId(receiver);
		if (sessionId == null || sessionId.length() == 0) {
			String actionName = receiver.getActionName();
			String op = receiver.getHeaderValue(HEAD_NAME_OPTION);
			if (op != null && op.length() > 0) {
				actionName = actionName + "." + op;
			}
			LogUtil.getLog()
					.warn("收到一个缺少sessionId消息: " + actionName + "-->: " + receiver.getRemoteAddress());
			return null;
		}
		// Sessions are found by remote address, session id and local port, so the local address
		// must be an InetSocketAddress.
		P2pConnSession session = P2pContextUtil.getContext().getP2pConnSessionManager().getP2pSession(
				receiver.getRemoteAddress(), sessionId, ((InetSocketAddress) receiver.getLocalAddress()).getPort());
		if (session == null) {
			String actionName = receiver.getActionName();
			String op = receiver.getHeaderValue(HEAD_NAME_OPTION);
			if (op != null && op.length() > 0) {
				actionName = actionName + "." + op;
			}
			LogUtil.getLog().warn("收到一个已失效sessionId: " + sessionId + " 消息, 可能连接已断开: " + actionName + "-->: "
					+ receiver.getRemoteAddress());
		}
		return session;
	}

	public static String getSessionId(Receiver receiver) {
		return (String) receiver.getAttribute("transfer.session.id");
	}

	/**
	 * Sets code ("c"), message ("m") and the current time in milliseconds ("e"); all three are
	 * present before doSimpleResponse signs, so they are covered by the signature.
	 */
	public static ResponseSender createBasicResponse(Receiver receiver, String respCode, String respMsg)
			throws IOException {
		ResponseSender response = receiver.createResponse();
		response.setHeader(HEAD_NAME_RESPCODE, respCode);
		response.setHeader(HEAD_NAME_RESPMSG, respMsg);
		response.setHeader(HEAD_NAME_TIMEMILLS, String.valueOf(System.currentTimeMillis()));
		return response;
	}

	/**
	 * Failures are only logged, never thrown; without a sign key the response goes out unsigned.
	 */
	public static void doSimpleResponse(Receiver receiver, String respCode, String respMsg, String signKey) {
		try {
			ResponseSender sender = createBasicResponse(receiver, respCode, respMsg);
			if (signKey != null && signKey.length() > 0) {
				String sign = getSign(sender, signKey);
				sender.setHeader(HEAD_NAME_SIGN, sign);
			}
			// Sent with no body data.
			sender.doResponse(null, null);
		} catch (Exception ex) {
			LogUtil.getLog().warn("响应异常:" + ex.getMessage());
		}
	}

	public static String getSign(Receiver r, String signKey) {
		// A missing "t" header means MD5, matching setSign, which omits "t" for MD5.
		String signType = r.getHeaderValue(HEAD_NAME_SIGN_TYPE);
		if (signType == null || signType.length() == 0) {
			signType = "MD5";
		}
		return getSign(r, signKey, signType, getSessionId(r));
	}

	public static String getSign(Receiver r, String signKey, String sessionId) {
		String signType = r.getHeaderValue(HEAD_NAME_SIGN_TYPE);
		if (signType == null || signType.length() == 0) {
			signType = "MD5";
		}
		return getSign(r, signKey, signType, sessionId);
	}

	public static void setSign(Sender sender, String signKey) {
		setSign(sender, signKey, null);
	}

	public static boolean checkSign(Receiver r, P2pConnSession session) {
		String sign = r.getHeaderValue(HEAD_NAME_SIGN);
		if (sign == null || sign.length() == 0) {
			return false;
		}
		if (session == null) {
			session = getP2pConnSession(r);
		}
		if (session == null) {
			return false;
		}
		String sessionId;
		// Only transport type 0 adds the session id to the signed string; other transports sign
		// without it.
		if (session.getTransportType() == 0)
			sessionId = session.getSessionId();
		else
			sessionId = null;
		return signEquals(sign, getSign(r, session.getRemoteSignKey(), sessionId));
	}

	/**
	 * Null on either side fails the check; MessageDigest.isEqual compares the UTF-8 bytes without
	 * stopping at the first differing byte.
	 */
	private static boolean signEquals(String expected, String actual) {
		if (expected == null || actual == null) {
			return false;
		}
		try {
			return MessageDigest.isEqual(expected.getBytes(SIGN_CHASET), actual.getBytes(SIGN_CHASET));
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	public static boolean checkSign(Receiver r, String signKey) {
		if (signKey == null || signKey.length() == 0) {
			return false;
		}
		String sign = r.getHeaderValue(HEAD_NAME_SIGN);
		if (sign == null || sign.length() == 0) {
			return false;
		}
		return signEquals(sign, getSign(r, signKey));
	}

	/**
	 * The "t" header is written only for non-MD5 types and before signing, so it is itself part of
	 * the signed headers and tells the receiver which algorithm to use.
	 */
	public static void setSign(Sender sender, String signKey, String signType) {
		if (signKey != null && signKey.length() > 0) {
			if (signType == null || signType.length() == 0 || "MD5".equals(signType)) {
				signType = "MD5";
			} else {
				sender.setHeader(HEAD_NAME_SIGN_TYPE, signType);
			}
			String sign = getSign(sender, signKey, signType, getSessionId(sender));
			sender.setHeader(HEAD_NAME_SIGN, sign);
		}
	}

	/**
	 * Example: action "ping", headers {b=2, a=1, g=x}, key "k" and session "s" give
	 * "ping?a=1&b=2,k,s", followed by any body bytes; "g" is left out and only the first value of
	 * each header is used.
	 */
	public static String getSign(Receiver r, String signKey, String signType, String sessionId) {
		String actionName = r.getActionName();
		Enumeration<String> names = r.getHeaderNames();
		TreeMap<String, String> sortedHeaders = new TreeMap<String, String>();
		if (names != null) {
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				if (name == null || name.length() == 0 || HEAD_NAME_SIGN.equals(name))
					continue;
				String value = r.getHeaderValue(name);
				if (value == null)
					continue;
				sortedHeaders.put(name, value);
			}
		}

		// With no headers the string is just ",k", giving "ping,k" after the action name.
		StringBuilder signBody = getSignBuffer(sortedHeaders).append(',').append(signKey);
		if (sessionId != null && sessionId.length() > 0)
			signBody.append(',').append(sessionId);

		String signStr;
		if (actionName != null && actionName.length() > 0) {
			signStr = actionName + signBody.toString();
		} else {
			signStr = signBody.toString();
		}

		byte[] signData;
		try {
			signData = signStr.getBytes(SIGN_CHASET);
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
		// The body is appended after the UTF-8 bytes of the signed string, so changing the data
		// changes the signature.
		if (r.getData() != null && r.getDataLength() > 0) {
			byte[] combined = new byte[r.getDataLength() + signData.length];
			System.arraycopy(signData, 0, combined, 0, signData.length);
			System.arraycopy(r.getData(), r.getDataOffset(), combined, signData.length,
					r.getDataLength());
			signData = combined;
		}
		byte[] signDataBytes;
		if ("MD5".equals(signType)) {
			signDataBytes = CryptoUtil.MD5Encode(signData);
		} else if ("HmacSHA256".equals(signType)) {
			byte[] keyBytes;
			try {
				keyBytes = signKey.getBytes(SIGN_CHASET);
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
			signDataBytes = CryptoUtil.HmacSHA256Encode(keyBytes, signData);
		} else if ("SHA-256".equals(signType)) {
			signDataBytes = CryptoUtil.SHA256Encode(signData);
		} else {
			// Any unrecognised type is signed with MD5.
			signDataBytes = CryptoUtil.MD5Encode(signData);
		}
		return BytesTool.compressBytes(signDataBytes);
	}

	/**
	 * Entries with an empty key or null value are skipped; the first entry is led by "?", later
	 * ones by "&", and keys and values are appended without URL encoding.
	 */
	public static StringBuilder getSignBuffer(TreeMap<String, String> sortedHeaders) {
		StringBuilder signBuf = new StringBuilder(128);
		for (Map.Entry<String, String> entry : sortedHeaders.entrySet()) {
			if (entry.getKey() == null || entry.getKey().length() <= 0 || entry.getValue() == null)
				continue;
			if (signBuf.length() == 0) {
				signBuf.append(QUESTION_MARK);
			} else {
				signBuf.append(AMPERSAND);
			}
			signBuf.append(entry.getKey()).append(EQUALS).append(entry.getValue());
		}
		return signBuf;
	}

}
