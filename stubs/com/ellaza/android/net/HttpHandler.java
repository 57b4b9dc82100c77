// Stand-in for the map SDK's asynchronous HTTP client: each execute() runs one real request over
// HttpURLConnection on a worker thread and hands code, status line and body to the listener (code -1 and a null
// body when the request fails). Parameters go to the query string for GET and to a form body for POST.
package com.ellaza.android.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class HttpHandler {

	public enum HttpRequestType {
		GET, POST
	}

	public interface HttpHandlerListener {
		void onResponse(int responseCode, String responseStatusLine, byte[] result);
	}

	private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "HttpHandler");
		thread.setDaemon(true);
		return thread;
	});

	private final String tag;
	private String url;
	private HttpRequestType type = HttpRequestType.GET;
	private boolean gzip;
	private String group;
	private final StringBuilder params = new StringBuilder();
	private HttpHandlerListener listener;

	public HttpHandler(String tag, Context context) {
		this.tag = tag;
	}

	public void setRequest(String url, HttpRequestType type) {
		this.url = url;
		this.type = type;
	}

	public void setGzip(boolean gzip) {
		this.gzip = gzip;
	}

	/** The value is sent as given (callers encode it); a null value is left out. */
	public void addParamete(String name, String value) {
		if (value != null) {
			params.append(params.length() == 0 ? "" : "&").append(name).append('=').append(value);
		}
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setHttpHandlerListener(HttpHandlerListener listener) {
		this.listener = listener;
	}

	public void execute() {
		WORKERS.execute(this::request);
	}

	private void request() {
		int code = -1;
		String statusLine;
		byte[] body = null;
		try {
			String target = url;
			if (type == HttpRequestType.GET && params.length() > 0) {
				target += (url.contains("?") ? "&" : "?") + params;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod(type.name());
			connection.setRequestProperty("User-Agent", tag + (group == null ? "" : "/" + group));
			if (gzip) {
				connection.setRequestProperty("Accept-Encoding", "gzip");
			}
			if (type == HttpRequestType.POST) {
				byte[] form = params.toString().getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form);
				}
			}
			code = connection.getResponseCode();
			statusLine = connection.getHeaderField(0);
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
					in = new GZIPInputStream(in);
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (InputStream stream = in) {
					byte[] buffer = new byte[4096];
					for (int n; (n = stream.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				}
				body = out.toByteArray();
			}
		} catch (Exception e) {
			code = -1;
			statusLine = e.toString();
			body = null;
		}
		if (listener != null) {
			listener.onResponse(code, statusLine, body);
		}
	}
}
