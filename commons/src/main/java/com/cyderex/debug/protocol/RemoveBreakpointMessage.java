/*
 * The client asks to remove the breakpoint whose id matches one it sent earlier in a
 * BreakpointPart.
 */
package com.cyderex.debug.protocol;

/** Client: removes a breakpoint by its id. */
public class RemoveBreakpointMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final String breakpointId;

	public RemoveBreakpointMessage(String breakpointId) {
		this.breakpointId = breakpointId;
	}

	public String getBreakpointId() {
		return breakpointId;
	}
}
