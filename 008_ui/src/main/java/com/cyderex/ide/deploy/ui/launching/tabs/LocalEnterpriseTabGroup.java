/*
 * Builds the tabs of the local enterprise deploy dialog.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;

import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public final class LocalEnterpriseTabGroup extends
		AbstractLocalDeployTabGroup {
		
	/**
	 * When enterprise support is disabled, the dialog gets no tabs. Otherwise it creates the main,
	 * model, providers and tasks tabs, all sharing one WebProjectPropertiesProvider instance. The
	 * mode argument is not consulted.
	 */
	public final void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		WebProjectPropertiesProvider webProjectPropertiesProvider = new WebProjectPropertiesProvider();
		if (!EnterpriseCore.isEnabled()) {
			setTabs(new ILaunchConfigurationTab[0]);
		} else {
			setTabs(new ILaunchConfigurationTab[] {
				new LocalEnterpriseMainTab(webProjectPropertiesProvider),
				new LocalEnterpriseModelTab(webProjectPropertiesProvider),
				new ProvidersTab(webProjectPropertiesProvider, null, ComponentsProjectType.WEB_OLD),
				new TasksTab(webProjectPropertiesProvider, TasksTab.ConfType.LOCAL_ENTERPRISE),
			});
		}	
	}
	
}
