package com.cyderex.ide.deploy.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.ui.DeployUI;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells the user that the project has no local deploy configuration of the given type and offers to
 * create one (saved in the project's Deploy folder). {@link #getNewConfiguration()} returns it, or null
 * when the user cancelled or the creation failed.
 */
public class NoAvailableLocalDeployConfigurationDialog extends MessageDialog {

	private final String typeId;
	private final IProject project;
	private ILaunchConfiguration newConfiguration;

	public NoAvailableLocalDeployConfigurationDialog(Shell parentShell, String typeId, IProject project) {
		super(parentShell, "No Local Deploy Configuration", null, "The project '" + project.getName()
				+ "' has no local deploy configuration. Do you want to create one?", QUESTION,
				new String[] { "Create", IDialogConstants.CANCEL_LABEL }, 0);
		this.typeId = typeId;
		this.project = project;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == 0) {
			ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
					.getLaunchConfigurationType(typeId);
			try {
				if (type != null) {
					newConfiguration = DeployCore.createNewLaunchConfiguration(type, project, null,
							DeployConstants.LaunchMode.DEPLOY);
				}
			} catch (CoreException e) {
				Logs.logError(e, "Error creating the local deploy configuration", DeployUI.getDefault().getBundle());
			}
		}
		super.buttonPressed(buttonId);
	}

	public ILaunchConfiguration getNewConfiguration() {
		return newConfiguration;
	}
}
