/*
 * Reader state that, on any input, switches the session to a ForwardCommand and returns true
 * without reading from the buffer; isReady always returns false.
 */
package com.dalvavan.microserver;

import java.io.IOException;
import java.nio.ByteBuffer;

class ForwardState implements Reader {
	private final Session session;
	
	ForwardState(Session session) {
		this.session = session;
	}
	
	public boolean readFrom(ByteBuffer in) throws IOException {
		session.setCommand(new ForwardCommand(session));
		return true;
	}

	public boolean isReady() {
		return false;
	}
	
}
