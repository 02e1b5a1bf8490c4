/*
 * Base main tab for web launches. It runs in DEPLOY mode and, unlike the mobile main tab, turns on
 * project dependency validation.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;

abstract class AbstractWebMainTab extends MainTab {

	AbstractWebMainTab(WebProjectPropertiesProvider webProjectPropertiesProvider, String[] projectNaturedIds) {
		super(webProjectPropertiesProvider,projectNaturedIds,DeployConstants.LaunchMode.DEPLOY);
	}

	@Override
	protected boolean useValidateProjectDependencies() {
		return true;
	}

}
