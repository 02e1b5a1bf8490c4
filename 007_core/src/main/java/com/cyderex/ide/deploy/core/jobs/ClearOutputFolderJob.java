/*
 * Removes an earlier deployment's files before a new one: the context's container folder is
 * deleted and its output folder is cleared. Each folder gets its own run of the plugin's Utils.xml
 * Ant file, with a matching targetName entry. configure and getStartName do nothing, so the job
 * reads no parameters.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeploymentTaskType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ClearOutputFolderJob extends AbstractDeploymentJob {

  public ClearOutputFolderJob(DeployContext deployContext) {
    super(DeploymentTaskType.CLEAR_DEPLOYMENT_FOLDER, deployContext);
  }

  @Override
  protected void configure(Map<String, String> parameters) throws CoreException {
    // nothing to do
  }

  @Override
  protected String getStartName() {
    // nothing to do
    return null;
  }

  @Override
  protected String getCompletionName(boolean succeded) {
    if (!succeded) {
      return "Error cleaning output folder";
    }
    return "Output folder cleaned";
  }

  @Override
  protected void doRun(IProgressMonitor monitor, int maxWork) throws CoreException {
    final File outputFolder = getDeployContext().getOutputFolder();
    final File containerFolder = getDeployContext().getContainerDir();
    // Returns before beginTask when neither folder exists, so in that case no progress task is
    // opened or closed.
    if ((outputFolder == null || !outputFolder.exists()) && (containerFolder == null || !containerFolder.exists())) {
      return;
    }
    try {
      // Two work units, one per folder. worked is called even for a folder that was skipped, so
      // progress always reaches the total.
      monitor.beginTask("Deleting Files", 2);
      if (containerFolder != null && containerFolder.exists()) {
        Map<String, String> antProperties = new HashMap<String, String>();
        antProperties.put("targetName", "delete-folder");
        antProperties.put("OUTPUT_FOLDER", containerFolder.getAbsolutePath());
        runPluginAnt("Utils.xml", antProperties, monitor);
      }
      monitor.worked(1);
      if (outputFolder != null && outputFolder.exists()) {
        Map<String, String> antProperties = new HashMap<String, String>();
        antProperties.put("targetName", "clear-folder");
        antProperties.put("OUTPUT_FOLDER", outputFolder.getAbsolutePath());
        runPluginAnt("Utils.xml", antProperties, monitor);
      }
      monitor.worked(1);
    } catch (Exception e) {
      throw new CoreException(
          Statuses.getErrorStatus(e, "Unable to delete the output location", DeployCore.getDefault().getBundle()));
    } finally {
      monitor.done();
    }
  }

}
