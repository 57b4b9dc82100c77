/*
 * Connects a Transport to the base connection's queues: received bytes are copied into the inbound
 * queue, and requestStartSending moves one outbound buffer to the transport. The constructor
 * installs the listener before calling start, so data arriving right after start has a handler.
 */
package com.dalvavan.microserver;

import com.dalvavan.microserver.log.Logger2;

import java.io.IOException;
import java.nio.ByteBuffer;

import uie.multiaccess.channel.transport.Transport;
import uie.multiaccess.util.AppLog;

public class LwipConnection extends BaseConnection {
	private final String tag = "LwIPUAConnection";
	private Transport transport;
	
	public LwipConnection(boolean secure, Transport transport) {
		super(secure);
		this.transport = transport;
		transport.setTransportListener(new Transport.TransportListener() {
			
			@Override
			public void onDataReceived(Transport transport, ByteBuffer data) {
				AppLog.debug("onDataReceived:" + data);
				// The position is restored after the copy so the caller's buffer is left as it was
				// handed in.
				final int pos = data.position();
				
				// The buffer handed to the inbound queue is kept there, so copy the data into a buffer of our own.
				ByteBuffer byteBuffer = ByteBuffer.allocate(data.capacity());
				byteBuffer.put(data);
				byteBuffer.flip();
				data.position(pos);
				getInboundQueue().offer(byteBuffer);
			}
			
			@Override
			public void onDisconnect(Transport transport, int error) {
				AppLog.debug("onDisconnect");
			}
		});
		
		transport.start();
	}

	@Override
	protected String getTypeName() {
		return "LWIP";
	}

	@Override
	protected void requestStartSending() {
		// Read from the outbound queue, write to the transport
		ByteBuffer byteBuffer = getOutboundQueue().read(); // return null if empty
		if (byteBuffer == null || byteBuffer.capacity() == 0) {
			return;
		}
		
		try {
			// The returned byte count is only logged; an IOException is printed and not passed on.
			int size = transport.write(byteBuffer);
			AppLog.debug("requestStartSending sent bytes=" + size);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void closeOnEmpty() {
		Logger2.debug(tag, "closeOnEmpty");
		try {
			if (transport != null) {
				transport.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
}
