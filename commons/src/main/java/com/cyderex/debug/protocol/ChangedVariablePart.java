/*
 * How a known variable, named by its local id, changed. Each new property is null when it stayed
 * the same, and three lists give the died, changed and born children. Changed children are
 * ChangedVariableParts themselves, so a whole tree of changes nests recursively.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.profile.IVariableType;

import java.util.List;

/** A variable that changed: its new properties (null when unchanged) and the changes among its children. */
public class ChangedVariablePart extends VariableReferencePart implements IVariableDeltaPart {

	private static final long serialVersionUID = 1L;

	private final String newValue;
	private final String newDetailValue;
	private final IVariableType newType;
	/**
	 * Boolean rather than boolean, so null can mean unchanged; unboxing a null getter result to
	 * boolean throws NullPointerException.
	 */
	private final Boolean newEditable;
	private final Boolean newStructured;
	/**
	 * Children split by kind of change: removed ones by id only, changed ones recursively, and new
	 * ones with their full properties.
	 */
	private final List<DiedVariablePart> diedVariables;
	private final List<ChangedVariablePart> changedVariables;
	private final List<VariablePart> bornVariables;

	public ChangedVariablePart(String localId, String newValue, String newDetailValue, IVariableType newType, Boolean newEditable, Boolean newStructured, List<DiedVariablePart> diedVariables, List<ChangedVariablePart> changedVariables, List<VariablePart> bornVariables) {
		super(localId);
		this.newValue = newValue;
		this.newDetailValue = newDetailValue;
		this.newType = newType;
		this.newEditable = newEditable;
		this.newStructured = newStructured;
		this.diedVariables = diedVariables;
		this.changedVariables = changedVariables;
		this.bornVariables = bornVariables;
	}

	public String getNewValue() {
		return newValue;
	}

	public String getNewDetailValue() {
		return newDetailValue;
	}

	public IVariableType getNewType() {
		return newType;
	}

	public Boolean getNewEditable() {
		return newEditable;
	}

	public Boolean getNewStructured() {
		return newStructured;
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
