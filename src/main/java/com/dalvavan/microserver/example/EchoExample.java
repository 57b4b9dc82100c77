/*
 * Runs a plain connection in memory: serve registers the echo handler, pushes each request part
 * through the transport's listener on the calling thread, then blocks until the server closes or
 * five seconds pass. Writes collect in the transport's buffer, and close wakes the waiter. The
 * handler reads exactly Content-Length body bytes, answers, carries surplus bytes over as pending
 * and stops.
 */
package com.dalvavan.microserver.example;

import com.dalvavan.microserver.ConnectionHandler;
import com.dalvavan.microserver.HttpRequestInfo;
import com.dalvavan.microserver.HttpResponseHeaderWriter;
import com.dalvavan.microserver.InboundQueue;
import com.dalvavan.microserver.Listener2;
import com.dalvavan.microserver.LwipConnection;
import com.dalvavan.microserver.OutboundQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import uie.multiaccess.channel.transport.Transport;

/**
 * Example of the kit: an LwipConnection over an in-process loopback Transport, whose handler
 * answers each request with its method, URI and body, then closes the connection.
 */
public class EchoExample {

	/**
	 * Sends the request through the connection and returns all it answered before closing.
	 */
	public static String serve(byte[]... requestParts) throws InterruptedException {
		LoopbackTransport transport = new LoopbackTransport();
		LwipConnection connection = new LwipConnection(false, transport);
		connection.setHandler(new EchoHandler());
		for (byte[] part : requestParts) {
			transport.deliver(part);
		}
		// Returns whatever was written by then, so a timeout gives a partial or empty answer
		// instead of an exception.
		return transport.awaitAnswer(5000);
	}

	/** Takes the client's bytes through deliver and keeps what the server writes until close. */
	static class LoopbackTransport implements Transport {
		private final ByteArrayOutputStream answer = new ByteArrayOutputStream();
		private TransportListener listener;
		private boolean closed;

		void deliver(byte[] bytes) {
			// Requires a listener set through setTransportListener first.
			listener.onDataReceived(this, ByteBuffer.wrap(bytes));
		}

		synchronized String awaitAnswer(long timeoutMs) throws InterruptedException {
			long end = System.currentTimeMillis() + timeoutMs;
			// Loops to absorb early wakeups and waits only for the time still left.
			while (!closed && System.currentTimeMillis() < end) {
				wait(end - System.currentTimeMillis());
			}
			return new String(answer.toByteArray(), StandardCharsets.UTF_8);
		}

		public boolean start() {
			// Reports success only once a listener has been set.
			return listener != null;
		}

		public void setTransportListener(TransportListener listener) {
			this.listener = listener;
		}

		public int connect(InetSocketAddress addr) {
			return NOT_IMPLEMENTED;
		}

		/**
		 * Shares the lock with awaitAnswer, consumes the whole buffer and returns its byte count.
		 */
		public synchronized int write(ByteBuffer msg) {
			int size = msg.remaining();
			byte[] bytes = new byte[size];
			msg.get(bytes);
			answer.write(bytes, 0, size);
			return size;
		}

		public int write(byte[] msg) {
			return write(ByteBuffer.wrap(msg));
		}

		public int write(byte[] msg, int offset, int len) {
			return write(ByteBuffer.wrap(msg, offset, len));
		}

		public int read(ByteBuffer rx) {
			return NOT_IMPLEMENTED;
		}

		public SocketAddress getLocalSocketAddress() {
			return null;
		}

		public SocketAddress getRemoteSocketAddress() {
			return null;
		}

		public synchronized void close() throws IOException {
			closed = true;
			notifyAll();
			// Notifies the listener after waking the waiter, while still holding the lock.
			listener.onDisconnect(this, NO_ERROR);
		}
	}

	/** Reads Content-Length bytes of body, keeps what follows them as pending, and echoes. */
	static class EchoHandler implements ConnectionHandler {
		private byte[] pending = new byte[0];

		public void handle(HttpRequestInfo requestInfo, InboundQueue inputQueue, OutboundQueue outputQueue, Listener2 listener, String id) {
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int length = requestInfo.getContentLength();
				// A Content-Length of 0 skips the loop. With 5 and a buffer "hello!GET", count is
				// 5, body is "hello" and pending becomes "!GET".
				while (body.size() < length) {
					ByteBuffer buf = inputQueue.take();
					int count = Math.min(buf.remaining(), length - body.size());
					// Reads the backing array directly, so buffers must be array-backed; the
					// buffer's position is not moved, and its unused tail survives only as
					// pending.
					body.write(buf.array(), buf.arrayOffset() + buf.position(), count);
					pending = Arrays.copyOfRange(buf.array(), buf.arrayOffset() + buf.position() + count, buf.arrayOffset() + buf.limit());
				}
				// The body is decoded as UTF-8 and echoed after the method, a space, the URI and a
				// newline.
				byte[] content = (requestInfo.getMethod() + " " + requestInfo.getUri() + "\n" + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
				HttpResponseHeaderWriter header = new HttpResponseHeaderWriter("HTTP/1.1 200 OK");
				header.addHeader("Content-Type", "text/plain; charset=utf-8");
				header.setContentLength(content.length);
				outputQueue.write(ByteBuffer.wrap(header.toBytes()));
				outputQueue.write(ByteBuffer.wrap(content));
			} catch (InterruptedException | IOException e) {
				// The unchecked wrap lets the failure leave handle and Session.forward, so stop
				// below is skipped.
				throw new IllegalStateException(e);
			}
			listener.stop();
		}

		public void onClosed() {
		}

		public byte[] getPendingBytes() {
			return pending;
		}

		public void onError() {
		}
	}

}
