/*
 * Reader state that consumes nothing: readFrom always returns false and isReady always returns
 * true.
 */
package com.dalvavan.microserver;

import java.io.IOException;
import java.nio.ByteBuffer;

class IdleState implements Reader {
	private final Session session;
	
	IdleState(Session session) {
		this.session = session;
	}
	
	public boolean readFrom(ByteBuffer in) throws IOException {
		return false;
	}

	public boolean isReady() {
		return true;
	}

}
