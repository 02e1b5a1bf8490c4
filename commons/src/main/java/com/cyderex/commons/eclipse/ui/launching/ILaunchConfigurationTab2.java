package com.cyderex.commons.eclipse.ui.launching;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;

/**
 * A launch configuration tab whose widgets are bound to launch attributes; the context maps the
 * static attributes to the ones actually read and written (null: the static ones).
 */
public interface ILaunchConfigurationTab2 extends ILaunchConfigurationTab {

	void setContext(ILaunchAttributeProviderContext context);

	void setProject(IProject project);

	boolean isLoadingDefaults();

	void updateLaunchConfigurationDialog();
}
