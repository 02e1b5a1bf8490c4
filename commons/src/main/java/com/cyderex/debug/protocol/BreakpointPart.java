/*
 * Pairs a breakpoint id, which RemoveBreakpointMessage names later, with where it stops;
 * AddBreakpointMessage carries it to the application.
 */
package com.cyderex.debug.protocol;

/** A breakpoint and its location. */
public class BreakpointPart extends AbstractDebugPart {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final BreakLocationPart location;

	public BreakpointPart(String id, BreakLocationPart location) {
		this.id = id;
		this.location = location;
	}

	public String getId() {
		return id;
	}

	public BreakLocationPart getLocation() {
		return location;
	}
}
