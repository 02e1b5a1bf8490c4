/*
 * Configures the base key-attribute filter with true and adds no other logic.
 */
package com.cyderex.ide.ui.properties;

public final class KeyAttributePropertySectionFilter extends AbstractKeyAttributePropertySectionFilter {
	public KeyAttributePropertySectionFilter() {
		super(true);
	}
}
