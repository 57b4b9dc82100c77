/*
 * Collects outgoing byte buffers for the connection to drain with read, reporting empty/non-empty
 * transitions to a listener. With an SSL engine, write hands data to the engine instead of queuing
 * it.
 */
package com.dalvavan.microserver;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public class OutboundQueue {
	private final SSLEngineProxy sslEngine;
	private final BlockingQueue<ByteBuffer> queue;
	private QueueListener listener;
	private boolean wasEmpty = true;
	
	OutboundQueue(BlockingQueue<ByteBuffer> queue) {
		this.queue = queue;
		this.sslEngine = null;
	}

	OutboundQueue(BlockingQueue<ByteBuffer> queue, SSLEngineProxy sslEngine) {
		this.queue = queue;
		this.sslEngine = sslEngine;
	}
	
	boolean isSecure() {
		return sslEngine != null;
	}
	
	/**
	 * put blocks while a bounded queue is full, so write may wait and can throw
	 * InterruptedException.
	 */
	public void write(ByteBuffer content) throws InterruptedException {
		if (isSecure()) {
			writeThroughSsl(content);
		} else {
			enqueue(content);
		}
		updateEmptyState();
	}
	
	private void enqueue(ByteBuffer data) throws InterruptedException {
		this.queue.put(data);
	}
	
	private void writeThroughSsl(ByteBuffer data) {
		sslEngine.send(data);
	}
	
	public void setListener(QueueListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Non-blocking: returns null when nothing is queued.
	 */
	ByteBuffer read() {
		ByteBuffer content = this.queue.poll();
		updateEmptyState();
		return content;
	}
	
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

}
