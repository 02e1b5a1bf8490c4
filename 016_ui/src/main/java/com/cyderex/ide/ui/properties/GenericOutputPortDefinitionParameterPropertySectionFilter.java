package com.cyderex.ide.ui.properties;

/**
 * Configures the inherited parameter filter with false, the flag its input counterpart sets to
 * true.
 */
public final class GenericOutputPortDefinitionParameterPropertySectionFilter extends AbstractInOrOutPortDefinitionParameterPropertySectionFilter {

	public GenericOutputPortDefinitionParameterPropertySectionFilter() {
		super(false);
	}

}
