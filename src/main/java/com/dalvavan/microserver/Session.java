/*
 * Turns a connection's inbound bytes into parsed HTTP requests, one at a time. Input is taken
 * under the session lock, and only while a handler is set and the state is ready; bytes the state
 * does not claim collect in head until a blank line ends it. A parse or handler failure reports an
 * error and stops the connection.
 */
package com.dalvavan.microserver;

import com.dalvavan.microserver.log.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.ParseException;
import org.apache.http.message.BasicLineParser;

/**
 * Reads the request heads of one connection. While its state is ready, input goes to the head;
 * once a head is complete the bytes after it are put back on the inbound queue for the handler,
 * and a ForwardState hands the request on through a ForwardCommand. When that ends, the handler's
 * pending bytes start the next head (PrefilledState).
 */
class Session implements Listener2 {
	private static final byte[] HEAD_END = {'\r', '\n', '\r', '\n'};

	private final BaseConnection connection;
	private final String id;
	private final ByteArrayOutputStream head = new ByteArrayOutputStream();
	private Reader state = new IdleState(this);
	private ConnectionHandler handler;
	private HttpRequestInfo request;
	private ForwardCommand command;

	Session(BaseConnection connection, String id) {
		this.connection = connection;
		this.id = id;
	}

	synchronized void setHandler(ConnectionHandler handler) {
		this.handler = handler;
		onInput();
	}

	/**
	 * Adds the bytes to the head being read.
	 */
	synchronized void feed(ByteBuffer in) {
		byte[] bytes = new byte[in.remaining()];
		in.get(bytes);
		head.write(bytes, 0, bytes.length);
	}

	synchronized void setCommand(ForwardCommand command) {
		this.command = command;
		command.execute();
	}

	/**
	 * Takes queued input while no request is being handled.
	 */
	synchronized void onInput() {
		InboundQueue queue = connection.getInboundQueue();
		try {
			// readHead is tried before each poll, so a head already complete in the buffered bytes
			// is parsed without waiting for more input; a null poll returns until the queue
			// signals again.
			while (handler != null && state.isReady() && !readHead()) {
				ByteBuffer buf = queue.poll();
				if (buf == null) {
					return;
				}
				if (!state.readFrom(buf)) {
					feed(buf);
				}
			}
		} catch (IOException e) {
			Logger2.warn("ms.Session", e);
			handler.onError();
			stop();
		}
	}

	private boolean readHead() throws IOException {
		byte[] bytes = head.toByteArray();
		int end = indexOf(bytes, HEAD_END);
		if (end < 0) {
			return false;
		}
		// Cleared before parsing, so a malformed head is dropped rather than retried.
		head.reset();
		// ISO-8859-1 maps every byte to one char; for "GET / HTTP/1.1\r\nHost: a\r\n\r\nxy", end
		// is 23, lines are the request line and "Host: a", and rest is "xy".
		String[] lines = new String(bytes, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
		try {
			List<Header> headers = new ArrayList<Header>();
			for (int i = 1; i < lines.length; i++) {
				headers.add(BasicLineParser.parseHeader(lines[i], null));
			}
			request = new HttpRequestInfo(BasicLineParser.parseRequestLine(lines[0], null), headers);
		} catch (ParseException e) {
			throw new IOException(e);
		}
		ByteBuffer rest = ByteBuffer.wrap(Arrays.copyOfRange(bytes, end + HEAD_END.length, bytes.length));
		if (rest.hasRemaining()) {
			// A duplicate goes to the queue front so the body comes before later buffers, and the
			// state's read of rest does not move the queued copy's position.
			connection.getInboundQueue().pushFront(rest.duplicate());
		}
		state = new ForwardState(this);
		state.readFrom(rest);
		return true;
	}

	private static int indexOf(byte[] bytes, byte[] part) {
		// Returns the first match, or -1 when part is absent or bytes is shorter than part.
		for (int i = 0; i + part.length <= bytes.length; i++) {
			int j = 0;
			while (j < part.length && bytes[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Runs on the command's thread; the handler reads the body from the inbound queue.
	 */
	void forward() {
		// Not synchronized, so the handler runs without holding the session lock.
		handler.handle(request, connection.getInboundQueue(), connection.getOutboundQueue(), this, id);
	}

	synchronized void onCommandDone(boolean failed) {
		command = null;
		if (failed) {
			handler.onError();
			stop();
			return;
		}
		byte[] pending = handler.getPendingBytes();
		// A null from getPendingBytes becomes an empty array, and onInput then resumes reading
		// with this state.
		state = new PrefilledState(this, pending != null ? pending : new byte[0]);
		onInput();
	}

	/**
	 * Sends what the handler has queued.
	 */
	public void start() {
		connection.getOutboundQueue().updateEmptyState();
	}

	/**
	 * Ends the connection after its queued output.
	 */
	public void stop() {
		connection.closeOnEmpty();
		handler.onClosed();
	}

}
