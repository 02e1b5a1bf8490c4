/*
 * Import job for an external style directory that reuses the generic external-project import job
 * and only supplies its own error status and project nature handling.
 */
package com.cyderex.ide.styles.ui.jobs;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.ui.jobs.AbstractImportExternalProjectJob;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.StyleNature;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public final class ImportWR5StyleJob extends AbstractImportExternalProjectJob {
  public ImportWR5StyleJob(String jobName, String projectName, File sourceDir) {
    super(jobName, projectName, sourceDir);
  }

  @Override
  protected IStatus createErrorStatus(Throwable e) {
    // Wraps the cause in an error status tied to this plugin's bundle.
    return Statuses.getErrorStatus(e, "Unable to import the syle", StylesPlugin.getDefault().getBundle());
  }
  
  /**
   * Adds the style nature to the imported project, passing no progress monitor.
   */
  @Override
  protected void manageNatureFile(IProject targetProject) throws CoreException {
    // just add the nature
    StyleNature.addNature(targetProject, null);
  }
}
