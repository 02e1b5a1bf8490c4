package com.cyderex.commons.mf.ui.wizards;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

/**
 * Base of the new project wizards.
 */
public abstract class AbstractNewProjectWizard extends BasicNewProjectResourceWizard {

	/**
	 * False (after telling the user) when a project whose name differs from projectName only in
	 * case exists: such names clash on case-insensitive file systems.
	 */
	public static boolean checkInsensitiveCaseProjectName(String projectName) {
		if (projectName == null) {
			return false;
		}
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (!p.getName().equals(projectName) && p.getName().equalsIgnoreCase(projectName)) {
				Display display = Display.getCurrent();
				Shell shell = display != null ? display.getActiveShell() : null;
				if (shell != null) {
					MessageDialog.openError(shell, "Invalid Project Name", "A project named '" + p.getName()
							+ "' already exists; project names must differ in more than letter case.");
				}
				return false;
			}
		}
		return true;
	}
}
