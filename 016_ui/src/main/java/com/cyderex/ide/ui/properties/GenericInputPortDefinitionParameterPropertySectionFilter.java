package com.cyderex.ide.ui.properties;

/**
 * Configures the inherited parameter filter with true, the flag its output counterpart sets to
 * false.
 */
public final class GenericInputPortDefinitionParameterPropertySectionFilter extends AbstractInOrOutPortDefinitionParameterPropertySectionFilter {

	public GenericInputPortDefinitionParameterPropertySectionFilter() {
		super(true);
	}

}
