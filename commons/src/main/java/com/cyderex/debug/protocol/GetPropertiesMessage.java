package com.cyderex.debug.protocol;

/** Client: asks for the application properties. */
public class GetPropertiesMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	public GetPropertiesMessage() {
	}
}
