/*
 * Describes one variable with the data shown for it: the local id inherited from
 * VariableReferencePart identifies it within its parent, and the other fields carry its name,
 * type, value texts, flags and model. Every field is final and set only by the constructor.
 * VariablesMessage lists these parts, and VariablesDeltaMessage uses them for variables that
 * appeared.
 */
package com.cyderex.debug.protocol;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.profile.IVariableType;

/** A variable and its value. */
public class VariablePart extends VariableReferencePart {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final IVariableType type;
	private final String value;
	/**
	 * A second text for the value, held beside value; the constructor takes both and relates
	 * neither to the other.
	 */
	private final String detailValue;
	private final boolean editable;
	private final boolean structured;
	private final ModelURI model;

	public VariablePart(String localId, String name, IVariableType type, String value, String detailValue, boolean editable, boolean structured, ModelURI model) {
		super(localId);
		this.name = name;
		this.type = type;
		this.value = value;
		this.detailValue = detailValue;
		this.editable = editable;
		this.structured = structured;
		this.model = model;
	}

	public String getName() {
		return name;
	}

	public IVariableType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public String getDetailValue() {
		return detailValue;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isStructured() {
		return structured;
	}

	public ModelURI getModel() {
		return model;
	}
}
