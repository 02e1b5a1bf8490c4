package com.cyderex.commons.mf.ui.compare.properties;

/**
 * Makes the property descriptors of a model kind.
 */
public interface IMFPropertyDescriptorFactory {

	IPropertyDescriptor getIdDescriptor();

	IPropertyDescriptor createAttributeDescriptor(String attributeName, String labelText, boolean enabled);

	/** The text of the child at xpath ("." for the element's own text). */
	IPropertyDescriptor createTextDescriptor(String xpath, String labelText, boolean enabled);
}
