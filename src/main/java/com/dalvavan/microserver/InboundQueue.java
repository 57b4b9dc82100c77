/*
 * Queues incoming byte buffers for a consumer and tells a listener whenever the queue switches
 * between empty and non-empty. When built with an SSL engine, offered data goes to the engine
 * instead of straight into the queue.
 */
package com.dalvavan.microserver;

import com.dalvavan.microserver.log.Logger2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingDeque;

public class InboundQueue {
	private final SSLEngineProxy sslEngine;
	private final BlockingDeque<ByteBuffer> queue;
	private QueueListener listener;
	/**
	 * Last emptiness reported; starts true to match a new queue, so the first change to non-empty
	 * fires onEmptyChanged(false).
	 */
	private boolean wasEmpty = true;
	
	InboundQueue(BlockingDeque<ByteBuffer> queue) {
		this.queue = queue;
		this.sslEngine = null;
	}

	InboundQueue(BlockingDeque<ByteBuffer> queue, SSLEngineProxy sslEngine) {
		this.queue = queue;
		this.sslEngine = sslEngine;
	}
	
	boolean isSecure() {
		return sslEngine != null;
	}
	
	public boolean isEmpty() {
		return this.queue.isEmpty();
	}

	public ByteBuffer peek() {
		return this.queue.peek();
	}

	public ByteBuffer take() throws InterruptedException {
		ByteBuffer content = this.queue.take();
		updateEmptyState();
		return content;
	}
	
	public ByteBuffer poll() {
		ByteBuffer content = this.queue.poll();
		updateEmptyState();
		return content;
	}
	
	public void setListener(QueueListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Notifies only on a transition, so polling an already empty queue reports nothing.
	 */
	void updateEmptyState() {
		if (wasEmpty != queue.isEmpty()) {
			wasEmpty = queue.isEmpty();
			notifyListener();
		}
	}
	
	void notifyListener() {
		if (listener != null) {
			listener.onEmptyChanged(wasEmpty);
		}
	}

	boolean offer(ByteBuffer content) {
		boolean enqueued = false;
		// On the secure path an IOException is logged and the offer returns false, so no emptiness
		// update happens.
		if (isSecure()) {
			try {
				enqueued = writeThroughSsl(content);
			} catch (IOException e) {
				Logger2.warn("ms.InBlockingQueue", e);
			}
		} else {
			enqueued = enqueue(content);
		}
		if (enqueued) {
			updateEmptyState();
		}
		return enqueued;
	}
	
	private boolean writeThroughSsl(ByteBuffer data) throws IOException {
		// Keeps calling receive until the buffer has no bytes left.
		while (data.hasRemaining()) {
			sslEngine.receive(data);
		}
		return true;
	}
	
	private boolean enqueue(ByteBuffer data) {
		return this.queue.offer(data);
	}
	
	/**
	 * Puts a buffer back at the head without updating the emptiness state or notifying the
	 * listener.
	 */
	void pushFront(ByteBuffer content) {
		this.queue.offerFirst(content);
	}

}
