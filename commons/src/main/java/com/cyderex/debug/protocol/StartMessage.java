package com.cyderex.debug.protocol;

/** Client: opens the session (breakpoints follow, then the server synchronizes). */
public class StartMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	public StartMessage() {
	}
}
