package com.cyderex.debug.protocol;

/** The protocol version; an application speaking a newer one is refused by the client. */
public final class DebugProtocol {

	private static final int VERSION = 1;

	private DebugProtocol() {
	}

	public static int getVersion() {
		return VERSION;
	}
}
