/*
 * Performs one blocking HTTP request with HttpURLConnection and streams the UTF-8 response body
 * line by line into a callback. The value from the callback's onComplete is returned.
 */
package com.brasavo.framework.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP请求工具，应答按行交给回调。
 */
public class HttpUtil {

	/**
	 * 发送请求（method默认POST，contentType默认text/plain;charset=UTF-8），超时小于等于0表示不限。
	 * 非2xx的应答作为IOException抛出。
	 */
	public static <T> T doRequest(String url, String method, Map<String, String> headers, String contentType,
			String body, HttpResponseLineStringCallback<T> cb, int connectTimeoutMills, int readTimeoutMills)
			throws IOException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method == null ? "POST" : method);
			// Negative timeouts are clamped to 0, which HttpURLConnection treats as no timeout.
			conn.setConnectTimeout(Math.max(0, connectTimeoutMills));
			conn.setReadTimeout(Math.max(0, readTimeoutMills));
			// This is set before the custom headers, so a Content-Type entry in headers overrides
			// it.
			conn.setRequestProperty("Content-Type", contentType == null ? "text/plain;charset=UTF-8" : contentType);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			// The body is written as UTF-8 bytes. Without a body, no output stream is opened.
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			int code = conn.getResponseCode();
			// The status is checked before onHeaders, so the callback only ever sees 2xx codes.
			// The IOException thrown here passes through the catch below and reaches onException
			// as well.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP status " + code + " from " + url);
			}
			if (cb.onHeaders(new HttpResponse(code))) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				try {
					String line;
					// Ends with a null after the last line, and stops early when the callback
					// returns false. Example: the body "a\nb" gives callback("a"), callback("b")
					// and then callback(null).
					do {
						line = reader.readLine();
					} while (cb.callback(line) && line != null);
				} finally {
					reader.close();
				}
			}
			return cb.onComplete();
		} catch (IOException ex) {
			cb.onException(ex);
			throw ex;
		} finally {
			// The connection is disconnected on every path, after success or failure.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 把应答的各行连接成一个字符串。
	 */
	public static HttpResponseLineStringCallback<String> createSimpleStringCallback() {
		// Each returned callback holds its own StringBuilder, so it serves one request. Lines are
		// joined without separators; for example "a" and "b" become "ab".
		return new HttpResponseLineStringCallback<String>() {

			private final StringBuilder sb = new StringBuilder();

			@Override
			public boolean onHeaders(HttpResponse response) {
				return true;
			}

			@Override
			public boolean callback(String line) {
				if (line != null) {
					sb.append(line);
				}
				return true;
			}

			@Override
			public String onComplete() {
				return sb.toString();
			}

			@Override
			public void onException(Throwable ex) {
			}

		};
	}

}
