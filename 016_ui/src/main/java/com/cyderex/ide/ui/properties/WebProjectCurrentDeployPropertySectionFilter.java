package com.cyderex.ide.ui.properties;

/**
 * Current-deploy filter bound to the com.cyderex.ide.wrprojectnature project nature.
 */
public class WebProjectCurrentDeployPropertySectionFilter extends CurrentDeployPropertySectionFilter {
	public WebProjectCurrentDeployPropertySectionFilter() {
		super(true, "com.cyderex.ide.wrprojectnature");
	}
}
