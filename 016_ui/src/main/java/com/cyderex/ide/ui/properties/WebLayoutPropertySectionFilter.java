/*
 * Configures the inherited nature-based section filter with five project nature ids and a false
 * flag, passed unchanged to the base constructor.
 */
package com.cyderex.ide.ui.properties;

public class WebLayoutPropertySectionFilter extends AbstractProjectNaturePropertySectionFilter {

	public WebLayoutPropertySectionFilter() {
		super(new String[] {
				"com.cyderex.ide.wrprojectnature", //$NON-NLS-1$
				"com.cyderex.ide.EnterpriseNature", //$NON-NLS-1$
				"com.cyderex.ide.DataModelNature", //$NON-NLS-1$
				"com.cyderex.ide.WebModelNature", //$NON-NLS-1$
				"com.cyderex.ide.ModuleNature" //$NON-NLS-1$
		}, false);
	}
	
}
