/*
 * Describes a true/false attribute that is otherwise treated like a plain one; it adds no state,
 * and none of its constructors makes the attribute mandatory, since each passes or inherits false.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

/**
 * A true/false attribute.
 */
public class ClipboardBooleanAttributeDescriptor extends ClipboardAttributeDescriptor {

	public ClipboardBooleanAttributeDescriptor(String attributeName, String label, ModelDocAttributeType docAttributeType) {
		super(attributeName, label, docAttributeType);
	}

	public ClipboardBooleanAttributeDescriptor(String attributeName, String label, ModelDocAttributeType docAttributeType,
			IPropertyGroup propertyGroup) {
		super(attributeName, label, docAttributeType, propertyGroup);
	}

	public ClipboardBooleanAttributeDescriptor(String attributeName, String label, String defaultValue,
			ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
		// Mandatory is fixed to false here.
		super(attributeName, label, defaultValue, false, docAttributeType, propertyGroup);
	}

	/** A boolean attribute whose value when absent is the given one. */
	public ClipboardBooleanAttributeDescriptor(String attributeName, String label, boolean defaultValue,
			ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
		// The boolean default is stored as text, so true gives "true" and false gives "false", the
		// form getDefaultValue later returns.
		this(attributeName, label, String.valueOf(defaultValue), docAttributeType, propertyGroup);
	}
}
