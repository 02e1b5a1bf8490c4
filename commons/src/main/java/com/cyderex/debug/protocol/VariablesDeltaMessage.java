/*
 * Server report of how the children of a frame, or of a variable within it, changed since they
 * were last sent. The three ids name the parent whose children these are, and three lists hold the
 * entries that died, changed or were born. Born entries are full VariablePart values, while died
 * and changed entries use their own part types. Each list is stored exactly as passed to the
 * constructor, so the getters return the caller's own list objects.
 */
package com.cyderex.debug.protocol;

import java.util.List;

/** Server: what changed among the variables of a frame or variable. */
public class VariablesDeltaMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final String threadId;
	private final String frameId;
	private final String variableId;
	private final List<DiedVariablePart> diedVariables;
	private final List<ChangedVariablePart> changedVariables;
	private final List<VariablePart> bornVariables;

	public VariablesDeltaMessage(String threadId, String frameId, String variableId, List<DiedVariablePart> diedVariables, List<ChangedVariablePart> changedVariables, List<VariablePart> bornVariables) {
		this.threadId = threadId;
		this.frameId = frameId;
		this.variableId = variableId;
		this.diedVariables = diedVariables;
		this.changedVariables = changedVariables;
		this.bornVariables = bornVariables;
	}

	public String getThreadId() {
		return threadId;
	}

	public String getFrameId() {
		return frameId;
	}

	public String getVariableId() {
		return variableId;
	}

	public List<DiedVariablePart> getDiedVariables() {
		return diedVariables;
	}

	public List<ChangedVariablePart> getChangedVariables() {
		return changedVariables;
	}

	public List<VariablePart> getBornVariables() {
		return bornVariables;
	}
}
