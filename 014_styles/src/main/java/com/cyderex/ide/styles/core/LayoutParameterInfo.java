/*
 * Holds an editable copy of one layout parameter. It is built either from a declaration with an
 * empty value, or from a bare name and value with type UNKNOWN. The declared and removed flags
 * record whether a declaration exists and whether the parameter was marked removed. update pulls
 * in a value matched by name, and equals compares only name, value and removed state.
 */
package com.cyderex.ide.styles.core;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;

public class LayoutParameterInfo {

	private boolean declared;
	
	private boolean removed;
	
	private java.lang.String label;

	private java.lang.String name;
	
	private ILayoutParameterDeclaration.Type type;

	private java.lang.String[] valuesArray;

	private java.lang.String defaultValue;
	
	private java.lang.String value;
	
	private java.lang.String description;
	

	public LayoutParameterInfo(ILayoutParameterDeclaration layoutParameterDeclaration) {
		this.declared = true;
		this.label = layoutParameterDeclaration.getLabel();
		this.name = layoutParameterDeclaration.getName();
		this.type = layoutParameterDeclaration.getType();
		this.valuesArray = layoutParameterDeclaration.getValuesArray();
		this.defaultValue = layoutParameterDeclaration.getDefault();
		this.value = "";
		this.description = layoutParameterDeclaration.getDescription();
	}

	/**
	 * Undeclared parameter: declared stays false, the label repeats the name, no values or default
	 * are offered, and the description stays null.
	 */
	public LayoutParameterInfo(String name, String value) {
		this.label = name;
		this.name = name;
		this.type = ILayoutParameterDeclaration.Type.UNKNOWN;
		this.valuesArray = ArrayUtils.EMPTY_STRING_ARRAY;
		this.defaultValue = "";
		this.value = value;
	}
	
	/**
	 * Copy constructor; valuesArray refers to the same array as the source, so element changes
	 * show in both.
	 */
	public LayoutParameterInfo(LayoutParameterInfo layoutParameterInfo) {
		this.declared = layoutParameterInfo.declared;
		this.label = layoutParameterInfo.label;
		this.name = layoutParameterInfo.name;
		this.type = layoutParameterInfo.type;
		this.valuesArray = layoutParameterInfo.valuesArray;
		this.defaultValue = layoutParameterInfo.defaultValue;
		this.value = layoutParameterInfo.value;
		this.description = layoutParameterInfo.description;
		this.removed = layoutParameterInfo.removed;
	}
	
	/**
	 * Takes the value of every entry whose name equals this one, so with duplicate names the last
	 * match wins. An entry with a null name throws NullPointerException, and no match leaves the
	 * value unchanged.
	 */
	public void update(List<LayoutParameterInfo> newLayoutParameterInfos) {
		for (LayoutParameterInfo newLayoutParameterInfo : newLayoutParameterInfos) {
			if (newLayoutParameterInfo.name.equals(this.name)) {
				this.value = newLayoutParameterInfo.value;
			}
		}
	}

	public java.lang.String getLabel() {
		return label;
	}

	public java.lang.String getName() {
		return name;
	}

	public java.lang.String getDescription() {
		return description;
	}

	public java.lang.String getValue() {
		return value;
	}

	public void setValue(java.lang.String value) {
		this.value = value;
	}

	public java.lang.String getDefaultValue() {
		return defaultValue;
	}

	public ILayoutParameterDeclaration.Type getType() {
		return type;
	}

	public java.lang.String[] getValuesArray() {
		return valuesArray;
	}
	
	public boolean isDeclared() {
		return declared;
	}
	
	public void setDeclared(boolean declared) {
		this.declared = declared;
	}
	
	public boolean isRemoved() {
		return removed;
	}
	
	public void setRemoved(boolean removed) {
		this.removed = removed;
	}
	
	/**
	 * Label, type, values, default, description and declared are ignored, so a declared and an
	 * undeclared parameter with the same name and value are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LayoutParameterInfo)) {
			return false;
		}
		LayoutParameterInfo otherElem = (LayoutParameterInfo)obj;
		if (ObjectUtils.equals(this.name, otherElem.name)
				&& ObjectUtils.equals(this.value, otherElem.value)
				&& this.removed == otherElem.removed) {
			return true;
		}
		return false;
	}

	public void setType(ILayoutParameterDeclaration.Type type) {
		this.type = type;
	}
}
