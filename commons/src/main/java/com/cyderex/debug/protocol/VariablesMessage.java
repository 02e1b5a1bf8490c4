/*
 * Server answer listing every variable under one frame or variable, as a full VariablePart each.
 * The thread, frame and variable ids name the parent the list belongs to, and the list object is
 * kept as passed and returned by getVariables.
 */
package com.cyderex.debug.protocol;

import java.util.List;

/** Server: all the variables of a frame or variable (answer to GetVariablesMessage). */
public class VariablesMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final String threadId;
	private final String frameId;
	private final String variableId;
	private final List<VariablePart> variables;

	public VariablesMessage(String threadId, String frameId, String variableId, List<VariablePart> variables) {
		this.threadId = threadId;
		this.frameId = frameId;
		this.variableId = variableId;
		this.variables = variables;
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

	public List<VariablePart> getVariables() {
		return variables;
	}
}
