package com.cyderex.ide.ui.properties;

/**
 * Filters sections by the project nature com.cyderex.ide.MobileNature.
 */
public class MobilePropertySectionFilter extends AbstractProjectNaturePropertySectionFilter {

	public MobilePropertySectionFilter() {
		super(new String[] { "com.cyderex.ide.MobileNature" }, false);
	}

}
