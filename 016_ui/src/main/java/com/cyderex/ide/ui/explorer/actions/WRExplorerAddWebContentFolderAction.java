/*
 * Explorer context-menu action that adds a WebContent folder to one selected generic web project
 * that lacks one. Before creating anything it asks the user to choose between a predefined WEB-INF
 * layout and an empty folder. getWRProject decides both whether the action is enabled and whether
 * run does anything.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.dialogs.ChooserDialog;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.core.CydeRexNatures;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;

/**
 * Action to create a the WebContent folder into a WebR project.
 * This action forms part of the explorer context menu.
 */
public class WRExplorerAddWebContentFolderAction extends AbstractWRExplorerAddContentFolderAction {

	/**
	 * WRExplorerAddWebContentFolderAction constructor
	 * @param site
	 */
	public WRExplorerAddWebContentFolderAction(IWorkbenchSite site) {
		super(site, "WebContent");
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
		IFolder folder = project.getFolder("WebContent");
		// Option 0, the predefined folders, is also passed as the initial choice.
		ChooserDialog chooserDialog = new ChooserDialog(getShell(), "WebContent Creation", null, "Choose the expected structure:", new String[] {"Predefined folders (WEB-INF, WEB-INF/descr, etc...)", "Empty"}, 0);
		// Nothing is created unless open() returns 0; getSelection() then reports the chosen
		// option, where 0 means the predefined folders.
		if (chooserDialog.open() == 0) {
			try {
				folder.create(true, true, null);
			}
			catch (CoreException e) {
				ExceptionDialog.openException(getShell(), "Error", "Error creating the WebContent folder", e);
				// Without WebContent the subfolders cannot be created, so the method stops after
				// reporting the error.
				return;
			}
			// Subfolders are only attempted once WebContent has been created. WEB-INF comes
			// first because the others live inside it, and the first failure stops the rest.
			if (chooserDialog.getSelection() == 0) {
				try {
					folder.getFolder("WEB-INF").create(true, true, null);
					folder.getFolder("WEB-INF/classes").create(true, true, null);
					folder.getFolder("WEB-INF/conf").create(true, true, null);
					folder.getFolder("WEB-INF/descr").create(true, true, null);
					folder.getFolder("WEB-INF/groovy").create(true, true, null);
				}
				catch (CoreException e) {
					ExceptionDialog.openException(getShell(), "Error", "Error creating the WebContent structure", e);
				}
			}
		}
	}
	
	/**
	 * Returns the project only for a single selected element that adapts to an IProject, is a
	 * generic web project and has no WebContent folder. Otherwise it returns null, which disables
	 * the action and makes run do nothing.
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
		if (!CydeRexNatures.isGenericWebProject(project)) {
			return null;
		}
		if (!project.getFolder("WebContent").exists()) {
			return project;
		}
		return null;
	}
}
