/*
 * Copies each configured project folder into the deployment output folder through the copy-folder
 * target of Utils.xml. configure must run before doRun, because it fills sourceFolders from the
 * pipe-separated webContentFolders parameter that doRun iterates over.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeploymentTaskType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class CopyAdditionalFoldersJob extends AbstractDeploymentJob {

  /** folders **/
  private String[] sourceFolders;

  public CopyAdditionalFoldersJob(DeployContext deployContext) {
    super(DeploymentTaskType.COPY_ADDITIONAL_FOLDERS, deployContext);
  }

  @Override
  protected void configure(Map<String, String> parameters) throws CoreException {
    // A missing parameter becomes an empty string, which split turns into an empty array. split
    // also drops empty tokens, so "web||static" gives two folders, web and static.
    String folders = StringUtils.defaultString(parameters.get("webContentFolders"));
    sourceFolders = StringUtils.split(folders, "|");
  }

  @Override
  protected String getStartName() {
    return "Copying additional folder";
  }

  @Override
  protected String getCompletionName(boolean succeded) {
    if (!succeded) {
      return "Error copying additional folders";
    }
    return "Additional folders copy";
  }

  @Override
  protected void doRun(IProgressMonitor monitor, int maxWork) throws CoreException {
    DeployContext deployContext = getDeployContext();
    try {
      // One unit for reading the output folder plus one per configured folder, e.g. three folders
      // give four units.
      monitor.beginTask("Copying Folders", sourceFolders.length + 1);
      File outputFolder = deployContext.getOutputFolder();
      monitor.worked(1);
      for (String sourceFolderPath : sourceFolders) {
        // Folder entries are resolved against the project folder. An entry that does not exist is
        // skipped but still counted as worked.
        File sourceFolder = new File(deployContext.getProjectFolder(), sourceFolderPath);
        if (sourceFolder.exists()) {
          Map<String, String> antProperties = new HashMap<String, String>();
          antProperties.put("targetName", "copy-folder");
          antProperties.put("SOURCE_FOLDER", sourceFolder.getAbsolutePath());
          antProperties.put("SOURCE_FOLDER_NAME", sourceFolder.getName());
          antProperties.put("OUTPUT_FOLDER", outputFolder.getAbsolutePath());
          try {
            // getCanonicalPath can throw an IOException. It only feeds the progress label, so a
            // failure is ignored.
            monitor.setTaskName("Copying Folder " + sourceFolder.getCanonicalPath());
          } catch (Exception e) {
            // ignore
          }
          runPluginAnt("Utils.xml", antProperties, monitor);
        }
        monitor.worked(1);
      }
    } catch (Throwable e) {
      throw new CoreException(
          Statuses.getErrorStatus(e, "Unable to copy additional folders '" + deployContext.getProject().getName() + "'",
              DeployCore.getDefault().getBundle()));
    }
  }
}
