package com.cyderex.ide.ui.properties;

/**
 * Filter for representing a business modeling project.
 *
 */
public class BusinessProjectPropertySectionFilter extends
		AbstractProjectNaturePropertySectionFilter {

	/**
	 * Initialize the filter.
	 */
	public BusinessProjectPropertySectionFilter() {
	    // Selects projects carrying the business modeling nature id.
	    super(new String[] {"com.cyderex.bpm.businessmodelingnature"}
	      , false);
	}
	
}
