/*
 * Carries a client request to set one variable's value: the thread, frame and variable ids locate
 * the variable, and value holds the new value as text. All four fields are final, set only by the
 * constructor and read back through the getters.
 */
package com.cyderex.debug.protocol;

/** Client: changes the value of a variable. */
public class SetVariableMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final String threadId;
	private final String frameId;
	private final String variableId;
	private final String value;

	public SetVariableMessage(String threadId, String frameId, String variableId, String value) {
		this.threadId = threadId;
		this.frameId = frameId;
		this.variableId = variableId;
		this.value = value;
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

	public String getValue() {
		return value;
	}
}
