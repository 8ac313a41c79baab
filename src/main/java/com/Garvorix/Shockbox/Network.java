/*
 * Makes blocking HTTP requests for the app's web services. It URL-encodes name and value pairs as
 * a GET query or as a form POST body, reads the whole reply as a UTF-8 string, and turns any
 * status of 400 or more into an IOException.
 */
package com.Garvorix.Shockbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HTTP calls to the web services. When the system property "shockbox.server" is set
 * (e.g. "http://127.0.0.1:8099"), the scheme, host and port of every URL are replaced with it.
 */
public class Network {

	static String httpGET(String url, String[] names, String[] values) throws IOException {
		String query = encode(names, values);
		// When there are no pairs, no "?" is added.
		URL u = serverURL(url + (query.length() > 0 ? "?" + query : ""));
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		return read(conn);
	}

	static String httpPost(String url, String[] names, String[] values) throws IOException {
		// The values array must be at least as long as names, or encode throws.
		byte[] body = encode(names, values).getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) serverURL(url).openConnection();
		conn.setRequestMethod("POST");
		// Without setDoOutput, the connection does not allow a request body to be written.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
		return read(conn);
	}

	private static URL serverURL(String url) throws IOException {
		URL u = new URL(url);
		String server = System.getProperty("shockbox.server");
		return server == null ? u : new URL(server + u.getFile());
	}

	// A null value is sent as an empty one.
	private static String encode(String[] names, String[] values) throws IOException {
		StringBuilder sb = new StringBuilder();
		if(names != null) {
			for(int i = 0; i < names.length; i++) {
				if(i > 0)
					sb.append('&');
				// URLEncoder uses form encoding, so a space becomes "+" and "&" becomes "%26".
				sb.append(URLEncoder.encode(names[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static String read(HttpURLConnection conn) throws IOException {
		try {
			// getResponseCode sends the request if needed and waits for the status line.
			int status = conn.getResponseCode();
			if(status >= 400)
				throw new IOException("HTTP " + status + " from " + conn.getURL());
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while((n = in.read(b)) != -1)
				buf.write(b, 0, n);
			in.close();
			return buf.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
