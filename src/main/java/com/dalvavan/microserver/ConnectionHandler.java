/*
 * Callbacks for handling a parsed request with its inbound and outbound byte queues, and for close
 * and error events.
 */
package com.dalvavan.microserver;

public interface ConnectionHandler {
	void handle(HttpRequestInfo requestInfo, InboundQueue inputQueue, OutboundQueue outputQueue, Listener2 listener, String id);
	void onClosed();
	byte[] getPendingBytes();
	void onError();
}
