package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;

import java.util.List;

/**
 * Base main tab for local deploys, offered for projects with any of the listed natures. It
 * contributes no status parts.
 */
abstract class LocalMainTab extends AbstractWebMainTab {
	
	LocalMainTab(WebProjectPropertiesProvider webProjectPropertiesProvider) {
		super(
			webProjectPropertiesProvider, 
			new String[] {
				"com.cyderex.ide.wrprojectnature",//$NON-NLS-1$
				"com.cyderex.ide.WebNature",//$NON-NLS-1$
				"com.cyderex.ide.DataServiceNature",//$NON-NLS-1$
				"com.cyderex.bpm.businessmodelingnature"//$NON-NLS-1$
			});
	}
		
	@Override
	protected void fillTabPartsWithStatus(List<AbstractTabPartWithStatus> parts) {
		// nothing
	}
		
}
