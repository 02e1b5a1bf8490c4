/*
 * Base main tab for process deployment: it passes a one-element string array to
 * AbstractWebMainTab, contributes only a BPMProcessesPart, and turns off project-dependency
 * validation.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;

import java.util.List;

abstract class BPMProcessesMainTab extends AbstractWebMainTab {

	BPMProcessesMainTab(WebProjectPropertiesProvider wcpProvider) {
		super(wcpProvider, new String[] { "com.cyderex.bpm.businessmodelingnature" });
	}

	@Override
	protected void fillTabPartsWithStatus(List<AbstractTabPartWithStatus> l) {
		l.add(new BPMProcessesPart());
	}

	@Override
	protected boolean useValidateProjectDependencies() {
		return false;
	}
}
