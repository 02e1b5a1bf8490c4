/*
 * Background job that runs the style builder on a project and then clears its style problem
 * markers, returning the status of the first step that throws.
 */
package com.cyderex.ide.styles.ui.jobs;

import com.cyderex.ide.styles.internal.core.resources.StyleMarker;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CleanBuildJob extends Job {
  private IProject project;
  public CleanBuildJob(IProject project) {
    super("Cleaning Style Project");
    this.project = project;
  }  
  protected IStatus run(IProgressMonitor monitor) {
    try {
      // Invokes only the builder with this id, passing the three build kinds ORed together and no
      // arguments. If it throws, the markers are not cleared.
      project.build(
          IncrementalProjectBuilder.CLEAN_BUILD |
          IncrementalProjectBuilder.INCREMENTAL_BUILD |
          IncrementalProjectBuilder.FULL_BUILD, 
          "com.cyderex.ide.styles.stylebuilder", null, monitor);
    } catch (CoreException e) {
      return e.getStatus();
    }
    try {
      // Clearing follows the build, so it also covers markers present once the build is done.
      StyleMarker.clearAllProblems(project);
    } catch (CoreException e) {
      return e.getStatus();
    }
    return Status.OK_STATUS;
  }
}
