/*
 * Configures the current-deploy section filter with true and the enterprise nature identifier.
 */
package com.cyderex.ide.ui.properties;

public class EnterpriseProjectCurrentDeployPropertySectionFilter extends
		CurrentDeployPropertySectionFilter {

	public EnterpriseProjectCurrentDeployPropertySectionFilter() {
		super(true, "com.cyderex.ide.EnterpriseNature");
	}

}
