/*
 * Copies the files of the context's local web app folder into the deployment output folder using
 * the copy-files target of Utils.xml. The job ends without error when no local web app folder is
 * set or the folder does not exist. It fails when the output path is an existing plain file. No
 * parameters are read.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeploymentTaskType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class CopyLocalWebAppJob extends AbstractDeploymentJob {

  public CopyLocalWebAppJob(DeployContext deployContext) {
    super(DeploymentTaskType.COPY_LOCAL_WEBAPP, deployContext);
  }

  @Override
  protected void configure(Map<String, String> parameters) throws CoreException {
    // nothing to do
  }

  @Override
  protected String getStartName() {
    return "Copying local webapp";
  }

  @Override
  protected String getCompletionName(boolean succeded) {
    if (!succeded) {
      return "Error copying local webapp";
    }
    return "Local webapp copied";
  }

  @Override
  protected void doRun(IProgressMonitor monitor, int workEffort) throws CoreException {
    try {
      // Three units are declared, but only two worked calls follow; the monitor is then passed on
      // to runPluginAnt.
      monitor.beginTask("Copying Files", 3);
      DeployContext deployContext = getDeployContext();
      final Map<String, String> vars = WRVariablesUtils.getVariables();
      vars.put("project_name", deployContext.getProject().getName());
      final File localWebAppFolder = deployContext.getLocalWebAppFolder();
      // This return sits inside the try, so the finally block still calls monitor.done.
      if (localWebAppFolder == null || !localWebAppFolder.exists()) {
        return;
      }
      try {
        monitor.setTaskName("Copying Files: from " + localWebAppFolder.getCanonicalPath());
      } catch (Exception e) {
        // ignore this
      }
      monitor.worked(1);
      File deploymentFolder = deployContext.getOutputFolder();
      // A missing output folder passes this check; only an existing path that is not a directory
      // is rejected. The error status carries no cause.
      if (deploymentFolder.exists() && !deploymentFolder.isDirectory()) {
        throw new CoreException(
            Statuses.getErrorStatus(null, "Invalid deployment folder: " + deploymentFolder.getAbsolutePath(),
                DeployCore.getDefault().getBundle()));
      }
      try {
        // Canonical paths only label the task, so an IOException from resolving them is ignored.
        monitor.setTaskName(
            "Copying Files: from " + localWebAppFolder.getCanonicalPath() + " to " + deploymentFolder.getCanonicalPath());
      } catch (Exception e) {
        // ignore this
      }
      monitor.worked(1);
      Map<String, String> antProperties = new HashMap<String, String>();
      antProperties.put("targetName", "copy-files");
      antProperties.put("LOCAL_WEB_APP_FOLDER", localWebAppFolder.getAbsolutePath());
      antProperties.put("OUTPUT_FOLDER", deploymentFolder.getAbsolutePath());

      runPluginAnt("Utils.xml", antProperties, monitor);
    } finally {
      monitor.done();
    }
  }
}
