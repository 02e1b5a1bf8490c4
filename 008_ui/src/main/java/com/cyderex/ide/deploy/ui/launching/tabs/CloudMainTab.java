/*
 * Main tab for cloud deploys; it passes three string entries to AbstractWebMainTab and contributes
 * one CloudServicePart built with the given service type.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.cyderex.cloud.CloudServiceType;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;

import java.util.List;

public abstract class CloudMainTab extends AbstractWebMainTab {
	private final CloudServiceType serviceType;

	CloudMainTab(WebProjectPropertiesProvider wcpProvider,
			CloudServiceType serviceType) {
		super(wcpProvider, new String[] { "com.cyderex.ide.wrprojectnature", "com.cyderex.ide.DataServiceNature",
				"com.cyderex.bpm.businessmodelingnature" });
		// A null service type fails here with NullPointerException, so fillTabPartsWithStatus
		// never builds a part without one.
		this.serviceType = Preconditions.checkNotNull(serviceType);
	}

	@Override
	protected void fillTabPartsWithStatus(List<AbstractTabPartWithStatus> l) {
		l.add(new CloudServicePart(serviceType));
	}	
}
