/*
 * A no-current-deploy filter bound to the web model project nature identifier.
 */
package com.cyderex.ide.ui.properties;

public class WebModelProjectNoCurrentDeployPropertySectionFilter extends
		NoCurrentDeployPropertySectionFilter {
	
	public WebModelProjectNoCurrentDeployPropertySectionFilter() {
		super("com.cyderex.ide.WebModelNature");
	}

}
