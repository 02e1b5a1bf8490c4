/*
 * Builds an EAR archive from the deployment output folder. The root modules and each non-excluded,
 * accessible subproject found as a .jar or .war in the output folder are staged into a sibling
 * temp folder, using EAR.xml targets chosen by file extension. EAR.xml then packs the temp folder
 * into an archive beside the output folder, and the context records that archive as the result.
 * Groovy templates for the context's application server run, when bundled, before staging and
 * again before assembly. configure sets the file name and whether the temp and output folders are
 * removed afterwards.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.model.ISubProject;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class EarCreatorJob extends AbstractDeploymentJob {

  /** default ear file name (with extension) **/
  private static final String DEFAULT_EAR_FILE_NAME = "${project_name}.ear";
  /**
   * Raw fileName parameter. doRun replaces it with the default when empty and substitutes
   * ${project_name}; the final value is also handed to the templates.
   */
  private String earFileName;
  /**
   * Its initial true value does not survive configure, which sets it to true only when the
   * parameter is exactly "true". A missing parameter therefore keeps both folders.
   */
  private boolean deleteOutputFolder = true;

  public EarCreatorJob(DeployContext deployContext) {
    super(DeploymentTaskType.EAR, deployContext);
  }

  @Override
  protected void configure(Map<String, String> parameters) throws CoreException {
    earFileName = parameters.get("fileName");
    deleteOutputFolder = "true".equals(parameters.get("deleteDeploymentFolder"));
  }

  @Override
  protected String getStartName() {
    return "Creating EAR " + earFileName;
  }

  @Override
  protected String getCompletionName(boolean succeded) {
    return "EAR creation " + (succeded ? "done" : "error");
  }

  @Override
  protected void doRun(IProgressMonitor monitor, int maxWork) throws CoreException {
    File outputFolder, tempFolder, subOutputFolder;
    try {

      DeployContext deployContext = getDeployContext();
      // Three fixed units plus one per subproject not excluded, e.g. five subprojects with one
      // excluded give seven.
      monitor.beginTask("Creating EAR Archive", 3 + deployContext.getRootElement().getSubProjectList().size()
          - deployContext.getExcludedSubProjects().size());

      String projectName = deployContext.getProject().getName();

      // With an empty name and a project named Shop this gives Shop.ear, and a configured
      // "${project_name}-app.ear" becomes "Shop-app.ear".
      earFileName = Strings2.defaultIfEmpty(earFileName, DEFAULT_EAR_FILE_NAME);
      earFileName = earFileName.replace("${project_name}", projectName);

      // output folder
      outputFolder = deployContext.getOutputFolder();
      monitor.worked(1);
      // temp folder
      tempFolder = new File(outputFolder.getParentFile(), outputFolder.getName() + ".temp");
      deleteFolder(tempFolder);
      // ear prebuild callback
      executeBuildCallbacks("Ear.PreBuild", outputFolder, tempFolder);
      monitor.worked(1);

      // Root modules are named after the project plus _ROOT, e.g. Shop_ROOT.jar and Shop_ROOT.war.
      // Either one may be absent, in which case createSubDeployments does nothing.
      subOutputFolder = new File(outputFolder, deployContext.getProject().getName() + "_ROOT" + ".jar");
      createSubDeployments(subOutputFolder, tempFolder);
      subOutputFolder = new File(outputFolder, deployContext.getProject().getName() + "_ROOT" + ".war");
      createSubDeployments(subOutputFolder, tempFolder);

      Set<String> excludedProjects = deployContext.getExcludedSubProjects();
      IProject subProject;
      String subProjectNature;
      for (ISubProject subProjectElemet : deployContext.getRootElement().getSubProjectList()) {
        subProject = deployContext.getProject().getWorkspace().getRoot().getProject(subProjectElemet.valueOf("@name"));
        if (excludedProjects != null && excludedProjects.contains(subProject.getName())) {
          continue;
        }
        subProjectNature = subProjectElemet.valueOf("@natureId");
        if (subProject != null && subProject.exists() && subProject.isAccessible()) {
          // Web model and module natures are staged as .war, all other natures as .jar. Progress
          // advances only for subprojects that exist and are accessible.
          if ("com.cyderex.ide.WebModelNature".equals(subProjectNature)
              || "com.cyderex.ide.ModuleNature".equals(subProjectNature)) {
            subOutputFolder = new File(outputFolder, subProject.getName() + ".war");
          } else {
            subOutputFolder = new File(outputFolder, subProject.getName() + ".jar");
          }
          createSubDeployments(subOutputFolder, tempFolder);
          monitor.worked(1);
        }
      }

      // ear pre assemble callback
      executeBuildCallbacks("Ear.PreAssemble", outputFolder, tempFolder);
      monitor.worked(1);

      // create Ear archive
      Map<String, String> antProperties = new HashMap<String, String>();
      antProperties.put("DEPLOY_FOLDER", outputFolder.getParentFile().getAbsolutePath());
      antProperties.put("OUTPUT_FOLDER", outputFolder.getAbsolutePath());
      antProperties.put("TEMP_FOLDER", tempFolder.getAbsolutePath());
      antProperties.put("FILE_NAME", earFileName);
      // set the ear
      deployContext.setResultArchiveFile(new File(outputFolder.getParentFile(), earFileName));
      try {
        monitor.setTaskName("Creating EAR Archive " + deployContext.getResultArchiveFile().getCanonicalPath());
      } catch (Exception e) {
        // ignore this
      }
      monitor.worked(1);
      runPluginAnt("EAR.xml", antProperties, monitor);

      // Cleanup runs only after the archive run returns, since that run is given TEMP_FOLDER.
      if (deleteOutputFolder) {
        deleteFolder(tempFolder);
        deleteFolder(outputFolder);
      }

    } finally {
      monitor.done();
    }
  }

  /**
   * Runs EAR.xml's delete target on one folder, using a NullProgressMonitor so that it adds no
   * progress to the job.
   */
  private void deleteFolder(File folder) throws CoreException {
    Map<String, String> antProperties = new HashMap<String, String>();
    antProperties.put("FOLDER", folder.getAbsolutePath());
    antProperties.put("targetName", "delete");
    runPluginAnt("EAR.xml", antProperties, new NullProgressMonitor());
  }

  /**
   * Stages one module from the output folder into the temp folder, and skips a source that does
   * not exist. A name with a dot after its first character is passed as FILE_NAME, and its
   * lowercased extension picks the target, so Shop.WAR uses war. A name without such a dot is
   * passed as FOLDER_NAME to the copy target.
   */
  private void createSubDeployments(File outputFolder, File tempFolder) throws CoreException {
    if (!outputFolder.exists()) {
      return;
    }
    Map<String, String> antProperties = new HashMap<String, String>();
    antProperties.put("TEMP_FOLDER", tempFolder.getAbsolutePath());
    antProperties.put("SOURCE_FOLDER", outputFolder.getAbsolutePath());
    String targetName = "copy";
    if (outputFolder.getName().indexOf(".") > 0) {
      antProperties.put("FILE_NAME", outputFolder.getName());
      targetName = StringUtils.substringAfterLast(outputFolder.getName(), ".").toLowerCase();
    } else {
      antProperties.put("FOLDER_NAME", outputFolder.getName());
    }
    antProperties.put("targetName", targetName);
    runPluginAnt("EAR.xml", antProperties, new NullProgressMonitor());
  }

  /**
   * Looks up the named template under /ApplicationServers/<server name>/ in this bundle and
   * returns silently when there is none. Otherwise it evaluates the Groovy template with the
   * folder paths, the EAR and project names, the temp project file and the template's own folder.
   * It also passes a map from each module file name to its nature, built with the same .war/.jar
   * rule as doRun.
   */
  private void executeBuildCallbacks(String templateName, File outputFolder, File tempFolder) throws CoreException {
    DeployContext deployContext = getDeployContext();
    try {
      URL entry = DeployCore.getDefault().getBundle()
          .getEntry("/ApplicationServers/" + deployContext.getApplicationServer().getName() + "/" + templateName + ".template");
      if (entry == null) {
        return;
      }
      URL templateURL = FileLocator.toFileURL(entry);
      if (templateURL == null) {
        return;
      }

      Map<String, Object> params = new HashMap<String, Object>();
      params.put("outputFolder", outputFolder.getAbsolutePath());
      params.put("tempFolder", tempFolder.getAbsolutePath());
      params.put("earFileName", earFileName);
      params.put("rootModuleName", deployContext.getProject().getName() + "_ROOT");
      params.put("enterpriseProjectName", deployContext.getProject().getName());
      params.put("tempProjectFile", deployContext.getTempProjectFile());
      params.put("appServerConfigFolder", new File(FileLocator.toFileURL(templateURL).getFile()).getParent());

      // subprojects
      Set<String> excludedProjects = deployContext.getExcludedSubProjects();
      Map<String, String> subProjects = new HashMap<String, String>();
      IProject subProject;
      String subProjectNature;
      for (ISubProject subProjectElemet : deployContext.getRootElement().getSubProjectList()) {
        subProject = deployContext.getProject().getWorkspace().getRoot().getProject(subProjectElemet.valueOf("@name"));
        if (excludedProjects != null && excludedProjects.contains(subProject.getName())) {
          continue;
        }
        subProjectNature = subProjectElemet.valueOf("@natureId");
        if (subProject != null && subProject.exists() && subProject.isAccessible()) {
          if ("com.cyderex.ide.WebModelNature".equals(subProjectNature)
              || "com.cyderex.ide.ModuleNature".equals(subProjectNature)) {
            subProjects.put(subProject.getName() + ".war", subProjectNature);
          } else {
            subProjects.put(subProject.getName() + ".jar", subProjectNature);
          }
        }
      }
      params.put("subProjects", subProjects);

      File templateFile = new File(FileLocator.toFileURL(templateURL).getFile());
      if (templateFile.exists()) {
        GroovyHelper.REGISTRY.getGroovyTemplate(templateFile, null, GroovyHelper.CLASS_LOADER).evaluate(params, null);
      }
    } catch (Exception e) {
      throw new CoreException(Statuses.getErrorStatus(e,
          "An error occurred calling " + deployContext.getApplicationServer().getName() + "/" + templateName + ".template",
          DeployCore.getDefault().getBundle()));
    }

  }

}
