/*
 * Describes a password attribute that is copied like a plain one; its two constructors only chain
 * to the base and it adds no behavior.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

/**
 * A password attribute (copied as is, never shown in documentation).
 */
public class ClipboardPasswordDescriptor extends ClipboardAttributeDescriptor {

	/**
	 * The base assigns the general property group here.
	 */
	public ClipboardPasswordDescriptor(String attributeName, String label, ModelDocAttributeType docAttributeType) {
		super(attributeName, label, docAttributeType);
	}

	public ClipboardPasswordDescriptor(String attributeName, String label, ModelDocAttributeType docAttributeType,
			IPropertyGroup propertyGroup) {
		super(attributeName, label, docAttributeType, propertyGroup);
	}
}
