/*
 * Declares a layout parameter: its label, name, description, type, permitted values and default
 * value.
 */
package com.cyderex.ide.styles.core;

public interface ILayoutParameterDeclaration extends IStyleModelElement {
	String getLabel();

	String getName();

	String getDescription();

	Type getType();

	String getValues();

	String[] getValuesArray();

	String getDefault();
	
	public enum Type {
		BOOLEAN, ENUM, FILE, STRING, COLOR, UNKNOWN
	}
}
