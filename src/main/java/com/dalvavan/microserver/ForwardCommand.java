/*
 * Runs Session.forward as a background task, then tells the session whether it threw.
 */
package com.dalvavan.microserver;

import com.dalvavan.microserver.log.Logger2;

/**
 * Hands the session's request to its handler on a background thread; when the handler returns or
 * throws, the session is told so that it can read the next request or drop the connection.
 */
class ForwardCommand extends BackgroundTask<Void> {
	private final Session session;

	ForwardCommand(Session session) {
		this.session = session;
	}

	@Override
	protected Void doInBackground() throws Exception {
		session.forward();
		return null;
	}

	@Override
	protected void onDone() {
		// Any exception from get marks a failure, which makes the session report an error and
		// stop.
		boolean failed = false;
		try {
			get();
		} catch (Exception e) {
			Logger2.warn("ms.ForwardCommand", e);
			failed = true;
		}
		session.onCommandDone(failed);
	}

}
