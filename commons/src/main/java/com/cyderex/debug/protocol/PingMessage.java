package com.cyderex.debug.protocol;

/** Either side: keeps an idle connection alive. */
public class PingMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	public PingMessage() {
	}
}
