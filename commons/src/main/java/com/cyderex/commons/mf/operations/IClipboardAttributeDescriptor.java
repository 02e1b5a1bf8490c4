package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;

/**
 * An attribute that a clipboard handler copies; id references are remapped on paste.
 */
public interface IClipboardAttributeDescriptor {

	String getAttributeName();

	String getLabel();

	ModelDocAttributeType getDocAttributeType();

	IPropertyGroup getPropertyGroup();

	/** Whether the value holds ids (space separated) of other elements. */
	boolean isIdRefsType();

	boolean isMandatory();

	String getDefaultValue();

	/** Whether searches over the attribute values consider this attribute. */
	boolean canUsedByExtraSearch();
}
