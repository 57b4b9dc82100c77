/*
 * Provides a static close helper that skips null streams and swallows an IOException from close.
 */
package com.dalvavan.microserver.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

	/**
	 * A null stream is skipped and a failing close is ignored, so this can be called on any path.
	 */
	public static void closeQuietly(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
		}
	}

}
