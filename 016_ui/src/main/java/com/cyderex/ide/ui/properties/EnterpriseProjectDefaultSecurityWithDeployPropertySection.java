/*
 * Configures the inherited default security with deploy section by passing the enterprise nature
 * identifier to its constructor.
 */
package com.cyderex.ide.ui.properties;

public class EnterpriseProjectDefaultSecurityWithDeployPropertySection extends DefaultSecurityWithDeployPropertySection {

	public EnterpriseProjectDefaultSecurityWithDeployPropertySection() {
		super("com.cyderex.ide.EnterpriseNature");
	}
}
