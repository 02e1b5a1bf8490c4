/*
 * A default security section tied to the web model project nature identifier.
 */
package com.cyderex.ide.ui.properties;

public class WebModelProjectDefaultSecurityPropertySection extends DefaultSecurityPropertySection {
	
	public WebModelProjectDefaultSecurityPropertySection() {
		super("com.cyderex.ide.WebModelNature");
	}
}
