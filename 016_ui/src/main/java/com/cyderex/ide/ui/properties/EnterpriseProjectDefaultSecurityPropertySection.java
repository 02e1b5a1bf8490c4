/*
 * Configures the inherited default security section with the enterprise nature identifier string.
 */
package com.cyderex.ide.ui.properties;

public class EnterpriseProjectDefaultSecurityPropertySection extends DefaultSecurityPropertySection {

	public EnterpriseProjectDefaultSecurityPropertySection() {
		super("com.cyderex.ide.EnterpriseNature");
	}
}
