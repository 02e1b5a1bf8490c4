package com.cyderex.ide.styles.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.ui.editors.script.IPathPredicate;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Tells whether a path belongs to a project with the given nature. It checks the workspace file
 * first, then the nearest enclosing style project.
 */
class StyleNaturePredicate implements IPathPredicate {

	private final String natureId;

	StyleNaturePredicate(String natureId) {
		this.natureId = Preconditions.checkNotNull(natureId);
	}

	public boolean apply(IPath path) {
		// In IDE context the path is probably connected to a file of the
		// workspace
		IFile file = Workspaces.getRoot().getFileForLocation(path);
		if (file != null) {
			IProject project = file.getProject();
			return ProjectNatures.hasNature(project, natureId);
		}
		// Otherwise the enclosing style project must be retrieved
		IStyleProject styleProject = null;
		File ioFile = path.toFile();
		// Find nearest style project to the path
		while (ioFile != null) {
			styleProject = StylesPlugin.getStyleModel()
					.getStyleProjectByAbsolutePath(
							ioFile.getAbsolutePath(), null);
			if (styleProject != null) {
				break;
			}
			ioFile = ioFile.getParentFile();
		}
		if (styleProject != null) {
			return natureId.equals(styleProject.getNatureId());
		}
		// Reached when no ancestor directory is a style project.
		return false;
	}
}
