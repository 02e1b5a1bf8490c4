package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

/**
 * An attribute holding ids of other elements: on paste each id is replaced by the id of the pasted
 * copy of its element.
 */
public class ClipboardIdRefsAttributeDescriptor extends ClipboardAttributeDescriptor {

	public ClipboardIdRefsAttributeDescriptor(String attributeName, String label, ModelDocAttributeType docAttributeType) {
		super(attributeName, label, docAttributeType);
	}

	public ClipboardIdRefsAttributeDescriptor(String attributeName, String label, ModelDocAttributeType docAttributeType,
			IPropertyGroup propertyGroup) {
		super(attributeName, label, docAttributeType, propertyGroup);
	}

	public ClipboardIdRefsAttributeDescriptor(String attributeName, String label, boolean mandatory,
			ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
		super(attributeName, label, mandatory, docAttributeType, propertyGroup);
	}

	@Override
	public final boolean isIdRefsType() {
		return true;
	}
}
