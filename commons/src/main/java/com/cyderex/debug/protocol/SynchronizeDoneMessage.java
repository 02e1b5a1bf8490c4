package com.cyderex.debug.protocol;

/** Client: the handshake is over. */
public class SynchronizeDoneMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	public SynchronizeDoneMessage() {
	}
}
