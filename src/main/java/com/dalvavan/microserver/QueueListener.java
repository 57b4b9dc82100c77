/*
 * Callback told when a queue goes from empty to non-empty or back.
 */
package com.dalvavan.microserver;

public interface QueueListener {
	void onEmptyChanged(boolean empty);
}
