package com.xyz.resourcehunter.webservice.endpoint;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Calls one path of the app's web service: posts the params as a form and returns the reply's
 * text, or null when the server can't be reached. The server's session cookie is kept for the
 * calls after a login.
 */
public class RequestWS {
	static {
		// One process-wide cookie store, so the session cookie set at login goes out with every
		// later HttpURLConnection call. A handler already set is kept.
		if (CookieHandler.getDefault() == null) {
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		}
	}

	public String request(Context context, Map<String, ?> params, String url) {
		StringBuilder form = new StringBuilder();
		try {
			if (params != null) {
				for (Map.Entry<String, ?> e : params.entrySet()) {
					// Null values are left out entirely rather than sent as "null". An optional
					// filter passed as null therefore doesn't filter.
					if (e.getValue() == null) {
						continue;
					}
					if (form.length() > 0) {
						form.append('&');
					}
					// Keys and values are URL-encoded as UTF-8, e.g. "a b&c" becomes "a+b%26c".
					form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
				}
			}
			// The body is written even when empty, e.g. when params is null.
			HttpURLConnection conn = post(url, "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			return readReply(conn);
		} catch (Exception e) {
			// Any failure, including a bad url, a 10 s connect timeout or a 60 s read timeout,
			// gives null, as a non-200 reply does.
			return null;
		}
	}

	/** A POST to the url, sending the kept session along. */
	public static HttpURLConnection post(String url, String contentType) throws java.io.IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(60000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", contentType);
		return conn;
	}

	/** The reply's text, or null when the server did not answer with 200. */
	public static String readReply(HttpURLConnection conn) throws java.io.IOException {
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// read returns -1 at the end of the stream. It never returns 0 here, since the buffer
			// is 4096 bytes.
			for (int n; (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			return buf.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
