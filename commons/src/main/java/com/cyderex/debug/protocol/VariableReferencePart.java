package com.cyderex.debug.protocol;

/** Names a variable by its id within its parent. */
public class VariableReferencePart extends AbstractDebugPart {

	private static final long serialVersionUID = 1L;

	private final String localId;

	public VariableReferencePart(String localId) {
		this.localId = localId;
	}

	public String getLocalId() {
		return localId;
	}
}
