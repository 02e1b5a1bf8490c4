/*
 * A variable that has just appeared, with every property of a VariablePart plus its children, so a
 * structured variable arrives with its subtree in one part.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IVariableType;

import java.util.List;

/** A new variable, with its children when structured. */
public class BornVariablePart extends VariablePart implements IVariableDeltaPart {

	private static final long serialVersionUID = 1L;

	private final List<VariablePart> bornVariables;

	/**
	 * Passes the common properties up to VariablePart and keeps the child list as given.
	 */
	public BornVariablePart(String localId, String name, IVariableType type, String value, String detailValue, boolean editable, boolean structured, ModelURI model, List<VariablePart> bornVariables) {
		super(localId, name, type, value, detailValue, editable, structured, model);
		this.bornVariables = bornVariables;
	}

	public List<VariablePart> getBornVariables() {
		return bornVariables;
	}
}
