package com.cyderex.commons.base.io;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables2 {

	private Closeables2() {
	}

	/** Closes the closeable if not null, ignoring the IOException it may throw. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
