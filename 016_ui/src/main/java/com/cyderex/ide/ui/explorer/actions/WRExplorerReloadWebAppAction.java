/*
 * Touches WEB-INF/web.xml in the output directory of the selected project so the runtime reloads
 * the generated application. Enablement and run both go through getWRProject; run then checks the
 * output path variables, the file's existence and the timestamp update in that order, stopping
 * with an error dialog at the first one that fails.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.startup.ConfigurationOptionsHelper;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;

/**
 * Reloads the web application generated into the output folder of the selected project: the
 * runtime watches WEB-INF/web.xml and reloads the application when the file changes, so the file
 * is touched.
 */
public class WRExplorerReloadWebAppAction extends AbstractWRExplorerOutputAction {

	public WRExplorerReloadWebAppAction(IWorkbenchSite site) {
		super(site);
		setText("Reload Web Application");
		setToolTipText(getText());
	}

	public void selectionChanged(IStructuredSelection selection) {
		setEnabled(ConfigurationOptionsHelper.supportCydeRexCtxSubMenu() && getWRProject(selection) != null);
	}

	public void run(IStructuredSelection selection) {
		IProject project = getWRProject(selection);
		if (project == null) {
			return;
		}
		if (!checkOutputPathVariables(project, true)) {
			MessageDialog.openError(getShell(), "Error",
					"Unable to reload the web application : one or more variables are not resolved");
			return;
		}
		// The output directory is read only after the variable check has passed.
		File webXml = new File(getOutputDirectory(project), "WEB-INF/web.xml");
		if (!webXml.isFile()) {
			// The message names the application folder: for an output /out/app, webXml is
			// /out/app/WEB-INF/web.xml and getParentFile().getParent() gives /out/app.
			MessageDialog.openError(getShell(), "Error",
					"The web application is not generated yet: " + webXml.getParentFile().getParent());
			return;
		}
		// setLastModified returns false when the time cannot be set; success shows nothing.
		if (!webXml.setLastModified(System.currentTimeMillis())) {
			MessageDialog.openError(getShell(), "Error", "Unable to reload the web application: " + webXml);
		}
	}
}
