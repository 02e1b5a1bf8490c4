package com.cyderex.debug.protocol;

/** A variable that no longer exists. */
public class DiedVariablePart extends VariableReferencePart implements IVariableDeltaPart {

	private static final long serialVersionUID = 1L;

	public DiedVariablePart(String localId) {
		super(localId);
	}
}
