/*
 * Explorer context-menu action that adds a MobileContent folder, with a conf subfolder, to one
 * selected project that has the mobile nature. getWRProject is the single check: selectionChanged
 * enables the action only when it finds a project, and run repeats it before creating anything.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;

/**
 * Action to create a the MobileContent folder into a WebR project.
 * This action forms part of the explorer context menu.
 */
public class WRExplorerAddMobileContentFolderAction extends AbstractWRExplorerAddContentFolderAction {

	/**
	 * WRExplorerAddMobileContentFolderAction constructor
	 * @param site
	 */
	public WRExplorerAddMobileContentFolderAction(IWorkbenchSite site) {
		super(site, "MobileContent");
	}

	/**
	 * SelectionChanged method
	 */
	public void selectionChanged(IStructuredSelection selection) {
		setEnabled(getWRProject(selection) != null);
	}

	/**
	 * Run method
	 */
	public void run(IStructuredSelection selection) {
		IProject project = getWRProject(selection);
		if (project == null) {
			return;
		}
		IFolder folder = project.getFolder("MobileContent");
		try {
			// conf is created only after MobileContent succeeds. If conf fails, the MobileContent
			// folder already created stays and the error is shown in a dialog.
			folder.create(true, true, null);
			folder.getFolder("conf").create(true, true, null);
		}
		catch (CoreException e) {
			ExceptionDialog.openException(getShell(), "Error", "Error creating the MobileContent folder", e);
		}
	}
	
	/**
	 * Returns the project only when exactly one element is selected, it adapts to an IProject with
	 * the mobile nature, and MobileContent is missing. Every other case returns null, which
	 * disables the action.
	 */
	private IProject getWRProject(IStructuredSelection selection) {
		if (selection.size() != 1) {
			return null;
		}
		Object element = selection.getFirstElement();
		if (!(element instanceof IAdaptable)) {
			return null;
		}
		IResource resource = ((IAdaptable) element).getAdapter(IResource.class);
		if (!(resource instanceof IProject)) {
			return null;
		}
		IProject project = (IProject) resource;
		if (!ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
			return null;
		}
		if (!project.getFolder("MobileContent").exists()) {
			return project;
		}
		return null;
	}
}
