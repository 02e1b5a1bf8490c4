package com.cyderex.commons.eclipse.core.resources;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public final class ProjectNatures {

	private ProjectNatures() {
	}

	/** Whether the project is open and has the nature; false for a closed or missing project. */
	public static boolean hasNature(IProject project, String natureId) {
		if (project == null || !project.isAccessible()) {
			return false;
		}
		try {
			return project.hasNature(natureId);
		} catch (CoreException e) {
			return false;
		}
	}

	/** Adds the nature to the project's description unless it has it already. */
	public static void addNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
		IProjectDescription description = project.getDescription();
		String[] natures = description.getNatureIds();
		if (Arrays.asList(natures).contains(natureId)) {
			return;
		}
		String[] newNatures = Arrays.copyOf(natures, natures.length + 1);
		newNatures[natures.length] = natureId;
		description.setNatureIds(newNatures);
		project.setDescription(description, monitor);
	}

	/** Removes the nature from the project's description if it has it. */
	public static void removeNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
		IProjectDescription description = project.getDescription();
		java.util.List<String> natures = new java.util.ArrayList<>(Arrays.asList(description.getNatureIds()));
		if (natures.remove(natureId)) {
			description.setNatureIds(natures.toArray(new String[natures.size()]));
			project.setDescription(description, monitor);
		}
	}
}
