package com.cyderex.debug.protocol;

/** Client: asks for the variables of a frame, or (with a variable path) the children of a variable. */
public class GetVariablesMessage extends AbstractDebugMessage {

	private static final long serialVersionUID = 1L;

	private final String threadId;
	private final String frameId;
	private final String variableId;

	public GetVariablesMessage(String threadId, String frameId, String variableId) {
		this.threadId = threadId;
		this.frameId = frameId;
		this.variableId = variableId;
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
}
