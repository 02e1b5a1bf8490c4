/*
 * A providers tab fixed to the MOBILE components project type; it forwards the properties provider
 * and cloud service type and returns the HELP_URL constant.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.cloud.CloudServiceType;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;

final class AndroidProvidersTab extends ProvidersTab implements IAndroidTab {
	AndroidProvidersTab(WebProjectPropertiesProvider wcpProvider, CloudServiceType cst) {
		super(wcpProvider, cst, ComponentsProjectType.MOBILE);
	}
	public final String getHelpURL() {
		return HELP_URL;
	}
}
