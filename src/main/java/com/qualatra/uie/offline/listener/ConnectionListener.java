/*
 * Callback with a broadcast-receiver-style onReceive taking a Context and Intent.
 */
package com.qualatra.uie.offline.listener;

import android.content.Context;
import android.content.Intent;

public interface ConnectionListener {
	public abstract void onReceive(Context context,Intent intent);
}
