/*
 * Builds a connection's inbound deque and outbound queue, wires them to a Session that parses
 * requests, and keeps output flowing to the subclass's sender. When secure, an SSLEngineProxy
 * writes into the same deque and queue, so decrypted input and TLS records land there. Inbound
 * turning non-empty wakes the session; outbound turning non-empty runs sendWhileQueued.
 */
package com.dalvavan.microserver;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import uie.multiaccess.channel.transport.KeyStoreManager;

/**
 * One client connection: a subclass offers what it receives to the inbound queue, where a Session
 * reads the requests for the handler, and sends in requestStartSending what the outbound queue
 * holds, one buffer a call, called again until the queue is empty. A secure connection puts an
 * SSLEngineProxy, keyed from the KeyStoreManager, between the queues and the wire.
 */
public abstract class BaseConnection {
	/**
	 * Shared by every connection, so session ids get distinct suffixes in creation order: -1, -2
	 * and so on.
	 */
	private static final AtomicInteger count = new AtomicInteger();

	private final InboundQueue inboundQueue;
	private final OutboundQueue outboundQueue;
	private final Session session;
	private boolean outboundEmpty = true;

	public BaseConnection(boolean secure) {
		BlockingDeque<ByteBuffer> in = new LinkedBlockingDeque<ByteBuffer>();
		BlockingQueue<ByteBuffer> out = new LinkedBlockingQueue<ByteBuffer>();
		if (secure) {
			// The callback reads outboundQueue when it runs, not now; the proxy's constructor only
			// sizes its buffer, so the field is set before any record is queued.
			SSLEngineProxy sslEngine = new SSLEngineProxy(createServerEngine(), in, out, new Runnable() {
				public void run() {
					outboundQueue.updateEmptyState();
				}
			});
			inboundQueue = new InboundQueue(in, sslEngine);
			outboundQueue = new OutboundQueue(out, sslEngine);
		} else {
			inboundQueue = new InboundQueue(in);
			outboundQueue = new OutboundQueue(out);
		}
		// getTypeName runs inside the base constructor, before subclass fields are set, so it must
		// not rely on them.
		session = new Session(this, getTypeName() + "-" + count.incrementAndGet());
		inboundQueue.setListener(new QueueListener() {
			public void onEmptyChanged(boolean empty) {
				if (!empty) {
					session.onInput();
				}
			}
		});
		outboundQueue.setListener(new QueueListener() {
			public void onEmptyChanged(boolean empty) {
				sendWhileQueued(empty);
			}
		});
	}

	private static SSLEngine createServerEngine() {
		try {
			KeyStoreManager keys = KeyStoreManager.getInstance();
			String password = keys.getPassword();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// A null password passes a null char array to the key manager factory.
			kmf.init(keys.getKeyStore(), password != null ? password.toCharArray() : null);
			SSLContext ctx = SSLContext.getInstance("TLSv1.2");
			ctx.init(kmf.getKeyManagers(), null, null);
			SSLEngine engine = ctx.createSSLEngine();
			engine.setUseClientMode(false);
			return engine;
		} catch (GeneralSecurityException e) {
			// Setup failures become unchecked and propagate out of the secure constructor.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reentrant: the read in requestStartSending reports the queue empty through this same method.
	 */
	private synchronized void sendWhileQueued(boolean empty) {
		outboundEmpty = empty;
		// The loop ends only when requestStartSending, by taking the last buffer, reports empty
		// back through this method; if the queue is never drained, this thread stays here.
		while (!outboundEmpty) {
			requestStartSending();
		}
	}

	/**
	 * Requests queued before the handler is set are read once it is.
	 */
	public void setHandler(ConnectionHandler handler) {
		session.setHandler(handler);
	}

	protected abstract String getTypeName();

	protected abstract void requestStartSending();

	public abstract void closeOnEmpty();

	public InboundQueue getInboundQueue() {
		return inboundQueue;
	}

	public OutboundQueue getOutboundQueue() {
		return outboundQueue;
	}

}
