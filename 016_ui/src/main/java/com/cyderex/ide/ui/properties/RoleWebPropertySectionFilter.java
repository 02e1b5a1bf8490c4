/*
 * Section filter for roles built from four project nature identifiers, web, mobile, data service
 * and business modeling, with a false flag passed on to the inherited nature filter.
 */
package com.cyderex.ide.ui.properties;

public final class RoleWebPropertySectionFilter extends AbstractProjectNaturePropertySectionFilter {

	public RoleWebPropertySectionFilter() {
		super(new String[] {"com.cyderex.ide.WebNature", //$NON-NLS-1$
				"com.cyderex.ide.MobileNature", //$NON-NLS-1$
				"com.cyderex.ide.DataServiceNature", //$NON-NLS-1$
				"com.cyderex.bpm.businessmodelingnature" }, //$NON-NLS-1$
				false);
	}

}
