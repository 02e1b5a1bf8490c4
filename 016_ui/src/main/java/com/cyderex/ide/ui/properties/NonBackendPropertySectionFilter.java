package com.cyderex.ide.ui.properties;

/**
 * Property section filter for projects other than Data Service and Business projects.
 */
public class NonBackendPropertySectionFilter extends
		AbstractProjectNaturePropertySectionFilter {

	/**
	 * Construct a NonBackend property section filter.
	 */
	public NonBackendPropertySectionFilter() {
		// Lists both natures the class comment names. The trailing true is passed on unchanged to
		// the base filter.
		super(new String[] { "com.cyderex.ide.DataServiceNature", "com.cyderex.bpm.businessmodelingnature" }, true);
	}

}
