/*
 * Reader state that feeds already received bytes into the session when constructed, skipping an
 * empty array; afterwards it reads nothing and always reports ready.
 */
package com.dalvavan.microserver;

import java.io.IOException;
import java.nio.ByteBuffer;

class PrefilledState implements Reader {
	private final Session session;
	
	PrefilledState(Session session, byte[] prefilledBytes) {
		this.session = session;
		if (prefilledBytes.length > 0) {
			this.session.feed(ByteBuffer.wrap(prefilledBytes));
		}
	}
	
	public boolean readFrom(ByteBuffer in) throws IOException {
		return false;
	}
	
	public boolean isReady() {
		return true;
	}

}
