/*
 * Configures the inherited no-current-deploy section filter with the enterprise nature identifier
 * string.
 */
package com.cyderex.ide.ui.properties;

public class EnterpriseProjectNoCurrentDeployPropertySectionFilter extends NoCurrentDeployPropertySectionFilter {

	public EnterpriseProjectNoCurrentDeployPropertySectionFilter() {
		super("com.cyderex.ide.EnterpriseNature");
	}

}
