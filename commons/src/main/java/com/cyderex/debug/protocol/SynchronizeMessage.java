package com.cyderex.debug.protocol;

/** Server: the protocol version it speaks, sent once the client's breakpoints are set. */
public class SynchronizeMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final int version;

	public SynchronizeMessage(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}
}
