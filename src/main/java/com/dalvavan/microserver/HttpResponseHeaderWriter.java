/*
 * Builds a response header block from a first line plus an ordered header list that can be added
 * to, replaced or pruned, then serializes it as UTF-8 with CRLF line endings and a terminating
 * blank line. Name matching is case-insensitive throughout. Duplicate names are kept unless
 * replaceHeader or setContentLength is used.
 */
package com.dalvavan.microserver;

import com.dalvavan.microserver.log.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;

public class HttpResponseHeaderWriter {
	/**
	 * Insertion order is kept and is the order in which headers are written.
	 */
	private final List<Header> headers = new ArrayList<Header>();
	private final String firstLine;
	
	public HttpResponseHeaderWriter(String firstLine) {
		this.firstLine = firstLine;
	}

	public HttpResponseHeaderWriter(StatusLine statusLine) {
		this.firstLine = formatStatusLine(statusLine);
	}

	public void addHeader(Header header) {
		headers.add(header);
	}

	public void addHeader(String name, String value) {
		BasicHeader header = new BasicHeader(name, value);
		headers.add(header);		
	}
	
	public void addHeaders(Header[] headers) {
		for (Header header: headers) {
			// The qualified this is needed because the parameter shadows the field.
			HttpResponseHeaderWriter.this.headers.add(header);
		}
	}
	
	public void addHeaders(List<Header> headers) {
		this.headers.addAll(headers);
	}
	
	/**
	 * Removes every header with that name first, so exactly one entry remains, placed at the end
	 * of the list.
	 */
	public void replaceHeader(String name, String value) {
		removeHeader(name);
		addHeader(name, value);
	}
	
	/**
	 * Removes all matches, not just the first; removing through the iterator avoids a
	 * ConcurrentModificationException.
	 */
	public boolean removeHeader(String name) {
		boolean removed = false;
		for (Iterator<Header> iterator = headers.iterator(); iterator.hasNext();) {
			Header header = iterator.next();
			if (header.getName().equalsIgnoreCase(name)) {
				iterator.remove();
				removed = true;
			}
		}
		return removed;
	}

	public Header getHeader(String name) {
		for (Header header: headers) {
			if (header.getName().equalsIgnoreCase(name)) {
				return header;
			}
		}
		return null;
	}
	
	public String getHeaderValue(String name) {
		Header header = getHeader(name);
		return header != null ? header.getValue() : null;
	}
	
	/**
	 * A first line "HTTP/1.1 200 OK" with one header Content-Length 5 gives "HTTP/1.1 200
	 * OK\r\nContent-Length: 5\r\n\r\n". Returns null if writing fails; the writer is closed in
	 * finally either way.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(out,"UTF-8");
			writer.write(firstLine+"\r\n");
			for (Header header: headers) {
				writer.write(header.getName()+": "+header.getValue()+"\r\n");
			}
			writer.write("\r\n");
			writer.flush();
			byte[] bytes = out.toByteArray();
			return bytes;
		} catch (IOException e) {
			Logger2.warn("HttpResponseHeaderWriter", e);
			return null;
		} finally  {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Yields an empty string if UTF-8 is reported unsupported.
	 */
	public String toString() {
		String str = "";
		try {
			str = new String(toBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return str;
	}

	/**
	 * Produces "version code reason", for example "HTTP/1.1 404 Not Found".
	 */
	static String formatStatusLine(StatusLine statusLine) {
		return new StringBuffer()
			.append(statusLine.getProtocolVersion().toString())
			.append(" ")
			.append(statusLine.getStatusCode())
			.append(" ")
			.append(statusLine.getReasonPhrase()).toString();
	}

	public void removeContentLength() {
		removeHeader("Content-Length");
	}
	
	public void addContentLength(int contentLength) {
		headers.add(new BasicHeader("Content-Length",Integer.toString(contentLength)));
	}
	
	/**
	 * Leaves exactly one Content-Length header, at the end of the list.
	 */
	public void setContentLength(int contentLength) {
		removeContentLength();
		addContentLength(contentLength);
	}
	
}
