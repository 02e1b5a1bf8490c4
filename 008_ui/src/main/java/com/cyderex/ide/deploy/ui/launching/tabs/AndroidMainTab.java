/*
 * Main tab of the Android launch configuration: passes one project nature id to the shared mobile
 * main tab, shows the Android build image and adds an AndroidBuildPart to its status parts.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public final class AndroidMainTab extends AbstractMobileMainTab implements
		IAndroidTab {

	AndroidMainTab(WebProjectPropertiesProvider webProjectPropertiesProvider) {
		super(webProjectPropertiesProvider, new String[] { "com.cyderex.ide.MobileNature" });
	}

	protected Image buildImage() {
		return DeployImage.ANDROID_BUILD.get();
	}

	protected void fillTabPartsWithStatus(
			List<AbstractTabPartWithStatus> tabparts) {

		tabparts.add(new AndroidBuildPart());
	}

	public final String getHelpURL() {
		return HELP_URL;
	}

}
