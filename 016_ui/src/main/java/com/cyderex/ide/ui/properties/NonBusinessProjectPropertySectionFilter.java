package com.cyderex.ide.ui.properties;

/**
 * Property section filter for projects other than Business projects.
 */
public class NonBusinessProjectPropertySectionFilter extends
		AbstractProjectNaturePropertySectionFilter {

	/**
	 * Construct a NonBusiness property section filter.
	 */
	public NonBusinessProjectPropertySectionFilter() {
		// Only the business modeling nature is listed; the trailing true goes unchanged to the
		// base filter.
		super(new String[] { "com.cyderex.bpm.businessmodelingnature" }, true);
	}

}
