package com.cyderex.ide.ui.properties;

/**
 * Section filter keyed on the com.cyderex.ide.WebNature project nature.
 */
public class WebNaturePropertySectionFilter extends AbstractProjectNaturePropertySectionFilter {
	public WebNaturePropertySectionFilter() {
		super(new String[]{"com.cyderex.ide.WebNature"}, false); //$NON-NLS-1$
	}
}
