/*
 * Carries one breakpoint, with its id and location, from the client so the application sets it.
 */
package com.cyderex.debug.protocol;

/** Client: sets a breakpoint. */
public class AddBreakpointMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final BreakpointPart breakpoint;

	public AddBreakpointMessage(BreakpointPart breakpoint) {
		this.breakpoint = breakpoint;
	}

	public BreakpointPart getBreakpoint() {
		return breakpoint;
	}
}
