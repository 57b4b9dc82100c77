/*
 * Holds a request line and header list and answers common queries on them. Header lookups are
 * case-insensitive and return the first match.
 */
package com.dalvavan.microserver;

import com.dalvavan.microserver.log.Logger2;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.RequestLine;

public class HttpRequestInfo {
	private RequestLine requestLine;
	private List<Header> headers;

	public HttpRequestInfo(RequestLine requestLine, List<Header> headers) {
		this.requestLine = requestLine;
		this.headers = headers;
	}

	public RequestLine getRequestLine() {
		return requestLine;
	}

	public String getUri() {
		return requestLine.getUri();
	}

	public String getMethod() {
		return requestLine.getMethod();
	}
	
	/**
	 * The comparison is case-sensitive, so only the upper-case method name matches.
	 */
	public boolean isConnect()
	{
		return getMethod().equals("CONNECT");
	}

	public List<Header> getHeaders() {
		return headers;
	}

	public Header getHeader(String name) {
		for (Header header: headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header;
			}
		}
		return null;
	}
	
	/**
	 * Returns 0 both when the header is absent and when its value is not an integer, such as
	 * "12a"; the parse error is only logged.
	 */
	public int getContentLength() {
		Header header = getHeader("Content-Length");
		if (header != null) {
			try {
				return Integer.parseInt(header.getValue());
			} catch (NumberFormatException e) {
				Logger2.warn("HttpRequestInfo", e);
			}
		}
		return 0;
	}
	
	/**
	 * A plain substring test, so a value such as "gzip;q=0" also yields true.
	 */
	public boolean acceptsGzip() {
		Header header = getHeader("Accept-Encoding");
		if (header != null) {
			String value = header.getValue();
			return value.indexOf("*") >= 0 || value.indexOf("gzip") >= 0;
		}
		return false;
	}

	/**
	 * Each line ends with CRLF, and no blank line follows the headers.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(requestLine.toString()+"\r\n");
		for (Object item: headers) 
			buffer.append(item.toString()+"\r\n");
		return buffer.toString();
	}
	
}
