package com.cyderex.ide.ui.properties;

/**
 * This filter implements selection conditions to show the Mapping view for
 * non-key Attributes.
 */
public final class NonKeyAttributePropertySectionFilter extends
		AbstractKeyAttributePropertySectionFilter {

	/**
	 * Passes false to AbstractKeyAttributePropertySectionFilter, where the whole selection rule
	 * lives.
	 */
	public NonKeyAttributePropertySectionFilter() {
		super(false);
	}

}
