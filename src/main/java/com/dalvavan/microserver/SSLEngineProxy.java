/*
 * Translates between TLS records and plaintext for one server connection, with one lock over both
 * directions. receive buffers network bytes and loops over handshake tasks, handshake wraps and
 * unwraps, queueing each decrypted buffer; send wraps plaintext into packet-sized records. Every
 * record produced also runs the callback so the owner can start sending.
 */
package com.dalvavan.microserver;

import com.dalvavan.microserver.log.Logger2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * Sits between a connection's queues and its transport: network bytes go in through receive and
 * come out as plain buffers on the inbound deque; plain buffers go in through send and come out as
 * records on the outbound queue, as do the handshake replies, after which onNetOutput runs.
 */
class SSLEngineProxy {
	private final SSLEngine engine;
	private final BlockingDeque<ByteBuffer> plainIn;
	private final BlockingQueue<ByteBuffer> netOut;
	private final Runnable onNetOutput;
	/**
	 * Holds undecoded network bytes between receive calls, sized for one record, and is left in
	 * write mode.
	 */
	private final ByteBuffer netIn;

	SSLEngineProxy(SSLEngine engine, BlockingDeque<ByteBuffer> plainIn, BlockingQueue<ByteBuffer> netOut, Runnable onNetOutput) {
		this.engine = engine;
		this.plainIn = plainIn;
		this.netOut = netOut;
		this.onNetOutput = onNetOutput;
		this.netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
	}

	/**
	 * Takes as many bytes of data as fit and unwraps every complete record among them.
	 */
	synchronized void receive(ByteBuffer data) throws IOException {
		// Only the free space is taken: with 100 bytes free and 300 offered, 100 are copied and
		// data keeps 200 for a later call.
		int count = Math.min(netIn.remaining(), data.remaining());
		// The duplicate with a narrowed limit stops put from overflowing netIn while data's own
		// limit stays unchanged.
		ByteBuffer part = data.duplicate();
		part.limit(part.position() + count);
		netIn.put(part);
		data.position(data.position() + count);
		netIn.flip();
		try {
			while (true) {
				SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
				if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
					runTasks();
				} else if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
					wrap(ByteBuffer.allocate(0));
				} else {
					ByteBuffer plain = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
					SSLEngineResult result = engine.unwrap(netIn, plain);
					if (plain.position() > 0) {
						plain.flip();
						plainIn.offer(plain);
					}
					if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
						throw new SSLException("ssl closed");
					}
					// && binds tighter than ||, so the loop stops on any non-OK status, such as a
					// partial record, or when input is used up and the handshake needs no task or
					// wrap.
					if (result.getStatus() != SSLEngineResult.Status.OK || !netIn.hasRemaining()
							&& engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_TASK
							&& engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_WRAP) {
						break;
					}
				}
			}
		} finally {
			// Keeps any partial record for the next call and returns the buffer to write mode,
			// even when an exception leaves the loop.
			netIn.compact();
		}
	}

	/**
	 * Before the handshake is done the engine takes no plain bytes; what it has not taken then is
	 * dropped.
	 */
	synchronized void send(ByteBuffer data) {
		try {
			while (data.hasRemaining()) {
				// A wrap that takes no bytes, as before the handshake finishes, ends the loop
				// rather than spinning.
				if (wrap(data) == 0) {
					break;
				}
			}
		} catch (SSLException e) {
			Logger2.warn("ms.SSLEngineProxy", e);
		}
	}

	private int wrap(ByteBuffer plain) throws SSLException {
		ByteBuffer net = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		SSLEngineResult result = engine.wrap(plain, net);
		net.flip();
		if (net.hasRemaining()) {
			netOut.offer(net);
			onNetOutput.run();
		}
		if (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
			runTasks();
		}
		return result.bytesConsumed();
	}

	private void runTasks() {
		Runnable task;
		while ((task = engine.getDelegatedTask()) != null) {
			task.run();
		}
	}

}
