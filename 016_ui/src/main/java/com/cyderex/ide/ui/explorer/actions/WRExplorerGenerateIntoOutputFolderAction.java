/*
 * Copies the selected files and folders from one project's `WebContent` folder into that project's
 * output directory, keeping their paths below `WebContent`. Enablement depends on a configuration
 * option and on a selection that the local `getResources` accepts. Projects with the enterprise,
 * data model, web model or module nature are excluded. `run` checks the output path variables and
 * then copies inside a workspace runnable. A copy failure is wrapped in a `CoreException` and
 * reported in an exception dialog.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.generator.io.IOHelper;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;

public class WRExplorerGenerateIntoOutputFolderAction extends
		AbstractWRExplorerOutputAction {

	/**
	 * Creates a new instance
	 * 
	 * @param site
	 */
	public WRExplorerGenerateIntoOutputFolderAction(IWorkbenchSite site) {
		super(site);
		setText("Copy into Output Folder");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.PASTE.getDescriptor());
	}

	public void selectionChanged(IStructuredSelection selection) {
		//support WR context sub menu
    if(!ConfigurationOptionsHelper.supportCydeRexCtxSubMenu()){
      setEnabled(false);
      return;
    }
    
    // Discard Enterprise, Datamodel, WebModel and Module
    IResource[] resources = getResources(selection);
		if (resources != null) {
			for (IResource res : resources) {
				if (res == null) {
					continue;
				}
				IProject project = res.getProject();
				if(	ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature") ||
					ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature") ||
					ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")  ||
					ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")){
					setEnabled(false);
					return;
				}				 
			}
		}
		
		// Enabled if the resource(s) is(are) under WebContent folder
		setEnabled(resources != null);
	}

	public void run(IStructuredSelection selection) {
		final IResource[] resources = getResources(selection);
		if (resources == null || resources.length == 0) {
			return;
		}
		
		// One or more variable resolve failed
		if (!checkOutputPathVariables(resources[0].getProject(), true) &&
				!checkOutputPathVariables(resources[0].getProject(), false)) {
				MessageDialog
						.openError(Workbenches.getActiveShell(), "Error",
								"Unable to generate the resource(s): one or more variables are not resolved");
				return;
		}

		// The first `CoreException` stops the loop, so resources after the failing one are not
		// copied.
		IWorkspaceRunnable operation = new IWorkspaceRunnable() {

			public void run(IProgressMonitor monitor) throws CoreException {
				monitor.beginTask("Generating...", resources.length);
				monitor.subTask("");
				
				// The output directory is taken from the first resource's project; `getResources`
				// guarantees all resources share that project.
				File outputDir = getOutputDirectory(resources[0].getProject());
				String contentFileDirName = "WebContent/";
				for (int i=0; i<resources.length; i++) {
					IResource resource = resources[i];
					if (resource instanceof IFile) {
						File srcFile = resource.getLocation().toFile();
						// Example: "WebContent/css/site.css" minus the 11-character "WebContent/"
						// prefix gives "css/site.css", which is copied to outputDir/css/site.css
						// with platform separators.
						String relPath = resource.getProjectRelativePath()
								.toString().substring(contentFileDirName.length());
						File destFile = new File(outputDir + SystemUtils.FILE_SEPARATOR
								+ StringUtils.replace(relPath, "/", SystemUtils.FILE_SEPARATOR));
						// Creates any missing parent folders of the destination before copying.
						destFile.getParentFile().mkdirs();
						try {
							FileUtils.copyFile(srcFile, destFile);
						} catch (IOException e) {
							throw new CoreException(Statuses.getErrorStatus(e,
									"Unable to copy the file "
											+ resource.getProjectRelativePath(),
									WRUIPlugin.getDefault().getBundle()));
						}
					}
					else
						if (resource instanceof IFolder) {
							File srcDir = resource.getLocation().toFile();
							String relPath = null;
							// The `WebContent` folder itself is 10 characters, shorter than the
							// prefix, so it is mapped to the output root instead of being cut.
							if (resource.getProjectRelativePath().toString().equals("WebContent")) {
								relPath = "";
							} else {
								relPath = resource.getProjectRelativePath()
									.toString().substring(contentFileDirName.length());
							}
							File destDir = new File(outputDir + SystemUtils.FILE_SEPARATOR
									+ StringUtils.replace(relPath, "/", SystemUtils.FILE_SEPARATOR));
							try {
								// Copies the whole folder tree, filtered by the helper's
								// `CVS_AWARE_FILTER`.
								IOHelper.copyDirectory(srcDir, destDir, IOHelper.CVS_AWARE_FILTER, null);
							} catch (IOException e) {
								throw new CoreException(Statuses.getErrorStatus(e,
										"Unable to copy the folder "
												+ resource.getProjectRelativePath(),
										WRUIPlugin.getDefault().getBundle()));
							}
						}
					monitor.worked(1);
				}
			}
		};

		try {
			ResourcesPlugin.getWorkspace().run(operation, null, 0, null);
		} catch (CoreException e) {
			ExceptionDialog.openException(getShell(), "Error",
					"Error generating into the output folder", e);
		}
	}

	/**
	 * Non-adaptable elements are skipped, but an adaptable element that is neither a file nor a
	 * folder rejects the whole selection. A path outside `WebContent`, a closed project or a
	 * second project also rejects it, as does an empty result.
	 */
	private IResource[] getResources(IStructuredSelection selection) {
		IProject project = null;
		List<IResource> resources = new ArrayList<IResource>(selection.size());
		for (Object element : selection.toArray()) {
			if (element instanceof IAdaptable) {
				IResource resource = ((IAdaptable) element)
						.getAdapter(IResource.class);
				if (resource instanceof IFile || resource instanceof IFolder) {
					// Check all the resource are under WebContent folder
					String relPath = resource.getProjectRelativePath().toString();
					// Requiring the slash rejects sibling folders such as "WebContentOld/x", while
					// the `WebContent` folder itself is accepted by exact match.
					if (!relPath.startsWith("WebContent/") && !relPath.equals("WebContent")) {
						return null;
					}
					if (project == null) {
						project = resource.getProject();
						if (!isProjectOpen(project)) {
							return null;
						}
					} else {
						// Check match the project 
						if (!project.equals(resource.getProject())) {
							return null;
						}
					} 
					resources.add(resource);
					continue;
				}
				else{
				  return null;
				}
			}
		}
		if (resources.isEmpty()) {
			return null;
		}
		return resources.toArray(new IResource[0]);
	}

}
