/*
 * Runs DeleteHibernateJavaSources.xml once per folder that should lose its generated Hibernate
 * Java sources. For an enterprise project, the folders are the output subfolders of non-excluded
 * subprojects that have the data model nature. For any other project type, the whole output folder
 * is used.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.ProjectType;
import com.cyderex.ide.model.ISubProject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class DeleteHibernateJavaSourcesJob extends AbstractDeploymentJob {

  public DeleteHibernateJavaSourcesJob(DeployContext deployContext) {
    super(DeploymentTaskType.DELETE_HIBERNATE_JAVA_SOURCES, deployContext);
  }

  @Override
  protected void configure(Map<String, String> parameters) throws CoreException {
    // nothing to do
  }

  @Override
  protected String getStartName() {
    return null;
  }

  @Override
  protected String getCompletionName(boolean succeded) {
    return "Hibernate java sources deletion " + (succeded ? "done" : "error");
  }

  @Override
  protected void doRun(IProgressMonitor monitor, int workEffort) throws CoreException {
    try {
      DeployContext deployContext = getDeployContext();
      List<String> folders = new ArrayList<String>();
      // Enterprise case: a subproject's folder is its @name under the output folder, and it is
      // kept only if it exists. So an enterprise project can yield no folders at all.
      if (ProjectType.ENTERPRISE.equals(deployContext.getProjectType())) {
        File folder;
        Set<String> excludedProjects = deployContext.getExcludedSubProjects();
        for (ISubProject subProject : deployContext.getRootElement().getSubProjectList()) {
          if (excludedProjects != null && excludedProjects.contains(subProject.valueOf("@name"))) {
            continue;
          }
          if ("com.cyderex.ide.DataModelNature".equals(subProject.valueOf("@natureId"))) {
            folder = new File(deployContext.getOutputFolder(), subProject.valueOf("@name"));
            if (folder.exists()) {
              folders.add(folder.getAbsolutePath());
            }
          }
        }
      } else {
        folders.add(deployContext.getOutputFolder().getAbsolutePath());
      }
      // Begun only after the list is built, so the total is known. Two folders give three units,
      // the first of which is spent at once.
      monitor.beginTask("Deleting Hibernate Java Sources", folders.size() + 1);

      // delete
      monitor.worked(1);
      Map<String, String> antProperties;
      for (String folder : folders) {
        antProperties = new HashMap<String, String>();
        // Only OUTPUT_FOLDER is set here; unlike the Utils.xml calls, no targetName entry is
        // passed.
        antProperties.put("OUTPUT_FOLDER", folder);
        runPluginAnt("DeleteHibernateJavaSources.xml", antProperties, monitor);
        monitor.worked(1);
      }
    } finally {
      monitor.done();
    }
  }

}
