/*
 * Describes one attribute for copy and paste: its name, label, documentation type, property group,
 * optional default value and whether it is mandatory. Each shorter constructor chains down to the
 * six-argument one, filling in the general property group, a null default and, unless given, false
 * for mandatory. Subclasses override isIdRefsType to change how the attribute is treated; this
 * base answers false there and for canUsedByExtraSearch, and gives the same mandatory flag for
 * every project type.
 */
package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IPropertyGroup;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.model.ProjectType;

/**
 * A plain (copied as is) attribute.
 */
public class ClipboardAttributeDescriptor implements IClipboardAttributeDescriptor {

	private final String attributeName;
	private final String label;
	private final ModelDocAttributeType docAttributeType;
	private final IPropertyGroup propertyGroup;
	/**
	 * Null unless the six-argument constructor received a default, since the other constructors
	 * pass null.
	 */
	private final String defaultValue;
	private final boolean mandatory;

	public ClipboardAttributeDescriptor(String attributeName, String label, ModelDocAttributeType docAttributeType) {
		this(attributeName, label, docAttributeType, MFCommonPropertyGroup.GENERAL);
	}

	public ClipboardAttributeDescriptor(String attributeName, String label, ModelDocAttributeType docAttributeType,
			IPropertyGroup propertyGroup) {
		// Adds no default and leaves the attribute optional.
		this(attributeName, label, null, false, docAttributeType, propertyGroup);
	}

	public ClipboardAttributeDescriptor(String attributeName, String label, boolean mandatory, ModelDocAttributeType docAttributeType,
			IPropertyGroup propertyGroup) {
		this(attributeName, label, null, mandatory, docAttributeType, propertyGroup);
	}

	public ClipboardAttributeDescriptor(String attributeName, String label, String defaultValue, boolean mandatory,
			ModelDocAttributeType docAttributeType, IPropertyGroup propertyGroup) {
		this.attributeName = attributeName;
		this.label = label;
		this.defaultValue = defaultValue;
		this.mandatory = mandatory;
		this.docAttributeType = docAttributeType;
		this.propertyGroup = propertyGroup;
	}

	public final String getAttributeName() {
		return attributeName;
	}

	public final String getLabel() {
		return label;
	}

	public final ModelDocAttributeType getDocAttributeType() {
		return docAttributeType;
	}

	public final IPropertyGroup getPropertyGroup() {
		return propertyGroup;
	}

	public final String getDefaultValue() {
		return defaultValue;
	}

	public final boolean isMandatory() {
		return mandatory;
	}

	/** Whether projects of the type need the attribute (as declared by default). */
	public boolean isMandatory(ProjectType projectType) {
		// The project type is ignored here, so every type gets the declared flag; subclasses may
		// override to vary it.
		return mandatory;
	}

	public boolean isIdRefsType() {
		return false;
	}

	public boolean canUsedByExtraSearch() {
		return false;
	}

	@Override
	public String toString() {
		// The attribute name alone is the text form, so two descriptors of one name print alike.
		return attributeName;
	}
}
