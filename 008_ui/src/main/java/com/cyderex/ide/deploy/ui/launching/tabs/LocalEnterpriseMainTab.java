/*
 * Main tab for local enterprise deploys; it passes the single enterprise nature id to the base web
 * main tab and shows an application server status part.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public final class LocalEnterpriseMainTab extends
		AbstractWebMainTab {
	
	LocalEnterpriseMainTab(
			WebProjectPropertiesProvider webProjectPropertiesProvider) {
		super(webProjectPropertiesProvider, new String[]{
				"com.cyderex.ide.EnterpriseNature", //$NON-NLS-1$
		});
	}
	
	@Override
	protected Image buildImage() {
		return DeployImage.LOCAL_ENTERPRISE_DEPLOY.get();
	}

	/**
	 * Contributes only the application server part to the tab's status parts.
	 */
	@Override
	protected void fillTabPartsWithStatus(List<AbstractTabPartWithStatus> parts) {
		parts.add(new ApplicationServerPart());
	}
	
}
