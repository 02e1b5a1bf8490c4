package com.cyderex.ide.ui.properties;

/**
 * Property section filter for projects other than Data Service projects.
 */
public class NonDataServicePropertySectionFilter extends
		AbstractProjectNaturePropertySectionFilter {

	/**
	 * Construct a NonDataService property section filter.
	 */
	public NonDataServicePropertySectionFilter() {
		// Lists the Data Service nature id; the trailing true is passed on unchanged to the base
		// filter.
		super(new String[] { "com.cyderex.ide.DataServiceNature" }, true);
	}

}
