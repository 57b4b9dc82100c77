/*
 * Specializes HttpHandler only by fixing its task tag, so callers supply just an Android Context.
 */
package com.ellaza.android.query.net;

import android.content.Context;

import com.ellaza.android.net.HttpHandler;

public class QueryHttpHandler extends HttpHandler{
	
	private static final String TASK_TAG = "MapbarSearchTask";

	public QueryHttpHandler(Context ctx) {
		super(TASK_TAG, ctx);
	}
}
