package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.mf.ui.core.resources.WRMarker;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Scheduled once the script validation builder has been taken off a web project: runs a clean
 * build of the project and removes the problems that builder left behind.
 */
public class CleanBuildJob extends Job {
	private final IProject project;

	public CleanBuildJob(IProject project) {
		super("Cleaning Web Project");
		this.project = project;
		setRule(project.getWorkspace().getRuleFactory().buildRule());
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			project.build(IncrementalProjectBuilder.CLEAN_BUILD, monitor);
		} catch (CoreException e) {
			return e.getStatus();
		}
		WRMarker.clearAllProblems(project);
		return Status.OK_STATUS;
	}
}
