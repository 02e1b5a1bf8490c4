package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

/**
 * An attribute listing the ids of children in the order they are shown; remapped like id refs.
 */
public class ClipboardOrderAttributeDescriptor extends ClipboardIdRefsAttributeDescriptor {

	private final String childrenXPath;

	public ClipboardOrderAttributeDescriptor(String attributeName, String label, String childrenXPath,
			ModelDocAttributeType docAttributeType) {
		super(attributeName, label, docAttributeType);
		this.childrenXPath = childrenXPath;
	}

	public ClipboardOrderAttributeDescriptor(String attributeName, String label, String childrenXPath,
			ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
		super(attributeName, label, docAttributeType, propertyGroup);
		this.childrenXPath = childrenXPath;
	}

	/** The XPath selecting the ordered children, or null. */
	public final String getChildrenXPath() {
		return childrenXPath;
	}
}
