/*
 * Model tab for Android launches that treats every deploy attribute as supported and returns the
 * shared help URL.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

final class AndroidModelTab extends AbstractMobileModelTab implements IAndroidTab  {

	AndroidModelTab(
			WebProjectPropertiesProvider webProjectPropertiesProvider) {
		super(webProjectPropertiesProvider);
	}

	boolean doIsSupported(DeployLaunchAttribute attr) {
		return true;
	}

	public final String getHelpURL() {
		return HELP_URL;
	}
}
