/*
 * Works out where a launch configuration's sources are searched. It reads the web project path
 * from the configuration and, if that resolves to a workspace resource, searches the resource's
 * parent project or folder. Otherwise it searches the whole workspace.
 */
package com.cyderex.ide.debug.core.sourcelookup;

import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.ide.debug.core.WebDebugLaunchConfigurations;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;
import org.eclipse.debug.core.sourcelookup.containers.FolderSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.ProjectSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.WorkspaceSourceContainer;

public class WebSourcePathComputerDelegate implements ISourcePathComputerDelegate {
	
	public ISourceContainer[] computeSourceContainers(ILaunchConfiguration configuration,
			IProgressMonitor monitor) throws CoreException {
		// Null default means a missing attribute skips straight to the workspace fallback.
		String webprojPath = configuration.getAttribute(WebDebugLaunchConfigurations.Constants.WEB_PROJECT.key, (String) null);
		ISourceContainer container = null;
		if (webprojPath != null) {
			// The path is resolved against the workspace root; a path naming no existing resource
			// returns null.
			IResource resource = Workspaces.getRoot().findMember(new Path(webprojPath));
			if (resource != null) {
				IContainer parent = resource.getParent();
				// The parent is searched, not the resource itself. For example, a resource
				// directly under a project gives a project container, one inside a folder gives a
				// folder container. Both are built non-recursively.
				if (parent.getType() == IResource.PROJECT) {
					container = new ProjectSourceContainer((IProject) parent, false);
				} else if (parent.getType() == IResource.FOLDER) {
					container = new FolderSourceContainer(parent, false);
				}
			}
		}
		// Also covers a parent that is neither project nor folder, so exactly one container is
		// always returned.
		if (container == null) {
			container = new WorkspaceSourceContainer();
		}
		return new ISourceContainer[] { container };
	}
}
