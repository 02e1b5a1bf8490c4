/*
 * Holds the state of one deployment run for a single workspace project, shared by the steps that
 * generate, assemble and deploy it. The constructor fixes the project type and a default
 * application server from the project's natures. setRootElement then supplies the model,
 * selection, phases and referenced projects, and setLaunchConfiguration may replace the server.
 * The other steps record output folders, temporary files, resources, mobile plugins and errors on
 * it as they run. A context built with a parent enterprise context shares that parent's timestamp
 * and launch flag. dispose deletes the registered temporary files and drops the model when the run
 * ends.
 */
package com.cyderex.ide.deploy.core;

import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.model.IWebProject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class DeployContext {

  private final IProject project;

  private final ProjectType projectType;

  private boolean launchExecution;

  private final long time;

  private DeployContext enterpriseContext;

  private String projectId;

  private IWebProject rootElement;

  private Set<IMFElement> selectedElements;

  private IProject[] referencedProjects;

  private List<GenerationPhase> generationPhases;

  private File outputFolder;

  private File localWebAppFolder;

  private ILaunchConfiguration launchConfiguration;

  private Set<String> excludedSubProjects = new HashSet<String>();

  private boolean validateProjectDependencies;

  private boolean stopPlanOnGenerationErrors;

  private ApplicationServer applicationServer;

  private File tempProjectFile;

  private File tempDBConfigFile;

  private File tempI18NExtraBundleFile;

  private File tempI18NDbKeysFile;

  private Map<String, File> tempFiles = new HashMap<String, File>();

  private Map<String, File> resources = new HashMap<String, File>();

  private Element generationErrors;

  private IDeployer deployer;

  private ICustomAssembly customAssembly;

  private File resultArchiveFile;

  private File containerDir;

  private Map<String, String> mobileBuildPlugins = new LinkedHashMap<String, String>();

  private File mobileBuildDir;

  /**
   * Builds a top-level context with no enterprise parent, then overrides the launch flag, which
   * the delegated constructor sets to false when there is no parent.
   */
  public DeployContext(IProject project, boolean launchExecution) throws CoreException {
    this(project, null);
    this.launchExecution = launchExecution;
  }

  /**
   * Natures are tested in the order below, and the first match decides the type, so a project
   * carrying several natures gets the earliest one. Mobile projects keep a null server here, and
   * so do BPM projects. An unmatched project fails with a CoreException.
   */
  public DeployContext(IProject project, DeployContext enterpriseContext) throws CoreException {
    this.launchExecution = enterpriseContext != null ? enterpriseContext.isLaunchExecution() : false;
    this.project = project;
    this.enterpriseContext = enterpriseContext;
    // Nested contexts reuse the parent's timestamp, so every sub-project of one enterprise run
    // carries the same time value.
    this.time = enterpriseContext != null ? enterpriseContext.getTime() : System.currentTimeMillis();
    ProjectType tempProjectType = null;

    if (project.hasNature("com.cyderex.ide.MobileNature")) {
      tempProjectType = ProjectType.MOBILE;
    } else if (project.hasNature("com.cyderex.ide.EnterpriseNature")) {
      tempProjectType = ProjectType.ENTERPRISE;
      this.applicationServer = ApplicationServer.DEFAULT_ENTERPRISE;
    } else if (project.hasNature("com.cyderex.ide.DataModelNature")) {
      tempProjectType = ProjectType.DATAMODEL;
      this.applicationServer = ApplicationServer.DEFAULT_ENTERPRISE;
    } else if (project.hasNature("com.cyderex.ide.WebModelNature")) {
      tempProjectType = ProjectType.WEBMODEL;
      this.applicationServer = ApplicationServer.DEFAULT_ENTERPRISE;
    } else if (project.hasNature("com.cyderex.ide.ModuleNature")) {
      tempProjectType = ProjectType.MODULE;
      this.applicationServer = ApplicationServer.DEFAULT_ENTERPRISE;
    } else if (project.hasNature("com.cyderex.ide.wrprojectnature") || project.hasNature("com.cyderex.ide.WebNature") || project.hasNature("com.cyderex.ide.DataServiceNature")) {
      // A web or data-service project deployed inside an enterprise context is treated as a web
      // model of that enterprise, not as a standalone web project.
      if (enterpriseContext != null) {
        tempProjectType = ProjectType.WEBMODEL;
        this.applicationServer = ApplicationServer.DEFAULT_ENTERPRISE;
      } else {
        tempProjectType = ProjectType.WEBPROJECT;
        this.applicationServer = ApplicationServer.DEFAULT;
      }
    } else if (project.hasNature("com.cyderex.bpm.businessmodelingnature")) {
      tempProjectType = ProjectType.BPM;
      this.applicationServer = null;
    } else {
      throw new CoreException(Statuses.getErrorStatus(null, "Unrecognized nature of project '" + project.getName() + "'", DeployCore.getDefault().getBundle()));
    }
    this.projectType = tempProjectType;
  }

  public IProject getProject() {
    return project;
  }

  /**
   * Returns the parent context's project when there is one, the project itself when it is an
   * enterprise project, and null otherwise.
   */
  public IProject getEnterpriseProject() {
    if (enterpriseContext != null) {
      return enterpriseContext.getProject();
    }
    if (ProjectType.ENTERPRISE == projectType) {
      return project;
    }
    return null;
  }

  public IProject[] getReferencedProjects() {
    return referencedProjects;
  }

  public ProjectType getProjectType() {
    return projectType;
  }

  public long getTime() {
    return time;
  }

  public IWebProject getRootElement() {
    return rootElement;
  }

  public Set<IMFElement> getSelectedElements() {
    return selectedElements;
  }

  public List<GenerationPhase> getGenerationPhases() {
    return generationPhases;
  }

  public ApplicationServer getApplicationServer() {
    return applicationServer;
  }

  /**
   * Selects only the root element unless a selection was already set, in which case that selection
   * is kept. Generation is requested for all phases.
   */
  public void setRootElement(IWebProject rootElement) {
    Set<IMFElement> _selectedElements = new HashSet<IMFElement>();
    _selectedElements.add(rootElement);
    if (selectedElements != null) {
      _selectedElements = Collections.unmodifiableSet(selectedElements);
    }
    List<GenerationPhase> _generationPhases = new ArrayList<GenerationPhase>();
    _generationPhases.add(GenerationPhase.ALL);
    setRootElement(rootElement, rootElement.valueOf("@id"), _selectedElements, _generationPhases);
  }

  public void setRootElement(IWebProject rootElement, String projectId, Set<IMFElement> selectedElements, List<GenerationPhase> phases) {
    this.rootElement = rootElement;
    // An empty or null projectId falls back to the root element's "@id" attribute.
    this.projectId = StringUtils.defaultIfEmpty(projectId, rootElement.valueOf("@id"));
    // An empty selection is stored as null, not as an empty set, so readers must check for null.
    if (selectedElements == null || selectedElements.isEmpty()) {
      this.selectedElements = null;
    } else {
      this.selectedElements = Collections.unmodifiableSet(selectedElements);
    }
    // The phases are copied into a fresh list, so later changes to the caller's list do not affect
    // this context. A null or empty list means GenerationPhase.ALL.
    this.generationPhases = new ArrayList<GenerationPhase>();
    if (phases == null || phases.isEmpty()) {
      this.generationPhases.add(GenerationPhase.ALL);
    } else {
      for (GenerationPhase phase : phases) {
        this.generationPhases.add(phase);
      }
    }
    // Referenced projects are recomputed from the new root each time it is set.
    this.referencedProjects = MFPlugin.getDefault().getReferencedProjects(rootElement);
  }

  public String getProjectId() {
    return projectId;
  }

  /**
   * Specifies the folder where the generated files have to be put.
   */
  public void setOutputFolder(File outputFolder) {
    this.outputFolder = outputFolder;
  }

  public File getOutputFolder() {
    return outputFolder;
  }

  public void setLocalWebAppFolder(File localWebAppFolder) {
    this.localWebAppFolder = localWebAppFolder;
  }

  public File getLocalWebAppFolder() {
    return localWebAppFolder;
  }

  /**
   * Sets the launch configuration and reads the application server from it, falling back to the default server for
   * the project type.
   */
  public void setLaunchConfiguration(ILaunchConfiguration configuration) {
    this.launchConfiguration = configuration;
    // With a null configuration, the server chosen by the constructor is kept. If reading the
    // attribute fails, the error is logged and the earlier server is kept.
    if (configuration != null) {
      try {
        String appServerName = LaunchConfigurations.getString(DeployLaunchAttribute.APPLICATION_SERVER, configuration);
        applicationServer = ApplicationServer.getApplicationServer(appServerName);
      } catch (CoreException e) {
        Logs.logError(e, "Unable to read the application server from configuration", DeployCore.getDefault().getBundle());
      }
    }
    // Any project type other than WEBPROJECT falls back to the enterprise default. This includes
    // mobile and BPM projects, whose server starts as null.
    if (applicationServer == null) {
      if (!ProjectType.WEBPROJECT.equals(projectType)) {
        applicationServer = ApplicationServer.DEFAULT_ENTERPRISE;
      } else {
        applicationServer = ApplicationServer.DEFAULT;
      }
    }
  }

  public ILaunchConfiguration getLaunchConfiguration() {
    return launchConfiguration;
  }

  public boolean isLaunchExecution() {
    return launchExecution;
  }

  public void setTempProjectFile(File file) {
    tempProjectFile = file;
    registerTempFile(file);
  }

  public File getTempProjectFile() {
    return tempProjectFile;
  }

  public void setTempDBConfigFile(File file) {
    tempDBConfigFile = file;
    registerTempFile(file);
  }

  public File getTempDBConfigFile() {
    return tempDBConfigFile;
  }

  /**
   * Each file is recorded and registered only if it is non-null, so passing null for one leaves
   * its previous value untouched.
   */
  public void setTempI18NFiles(File extraFile, File keysFile) {
    if (extraFile != null) {
      tempI18NExtraBundleFile = extraFile;
      registerTempFile(extraFile);
    }
    if (keysFile != null) {
      tempI18NDbKeysFile = keysFile;
      registerTempFile(keysFile);
    }

  }

  public File getTempI18NExtraBundleFile() {
    return tempI18NExtraBundleFile;
  }

  public File getTempI18NBundleKeysFile() {
    return tempI18NDbKeysFile;
  }

  public File getProjectFolder() {
    // Builds a new File from the absolute path of the project's location on disk.
    return new File(project.getLocation().toFile().getAbsolutePath());
  }

  public void setDeployer(IDeployer deployer) {
    this.deployer = deployer;
  }

  public IDeployer getDeployer() {
    return deployer;
  }

  public void setCustomAssembly(ICustomAssembly customAssembly) {
    this.customAssembly = customAssembly;
  }

  public ICustomAssembly getCustomAssembly() {
    return customAssembly;
  }

  public void setResultArchiveFile(File file) {
    this.resultArchiveFile = file;
  }

  public File getResultArchiveFile() {
    return resultArchiveFile;
  }

  public void setContainerDir(File containerDir) {
    this.containerDir = containerDir;
  }

  public File getContainerDir() {
    return containerDir;
  }

  /**
   * The file is marked for deletion when the JVM exits and is keyed by its simple name. A later
   * file with the same name replaces the earlier map entry, so only the later one is deleted by
   * dispose. A null file is ignored.
   */
  public void registerTempFile(File file) {
    if (file != null) {
      file.deleteOnExit();
      tempFiles.put(file.getName(), file);
    }
  }

  /**
   * Same as the single-argument form, but keyed by a caller-chosen id, which getTempFile uses to
   * look it up.
   */
  public void registerTempFile(String id, File file) {
    if (file != null) {
      file.deleteOnExit();
      tempFiles.put(id, file);
    }
  }

  public File getTempFile(String id) {
    return tempFiles.get(id);
  }

  /**
   * Maps an output path to its source file. Registering the same path again replaces the earlier
   * file.
   */
  public void registerResource(String outPath, File file) {
    resources.put(outPath, file);
  }

  public Map<String, File> getResources() {
    return Collections.unmodifiableMap(resources);
  }

  /**
   * Names accumulate across calls and duplicates collapse; a null set is ignored.
   */
  public void addExcludedSubProjects(Set<String> projectNames) {
    if (projectNames != null) {
      this.excludedSubProjects.addAll(projectNames);
    }
  }

  public Set<String> getExcludedSubProjects() {
    return Collections.unmodifiableSet(this.excludedSubProjects);
  }

  public void setValidateProjectDependencies(boolean validateProjectDependencies) {
    this.validateProjectDependencies = validateProjectDependencies;
  }

  public boolean validateProjectDependencies() {
    return this.validateProjectDependencies;
  }

  public void setStopPlanOnGenerationErrors(boolean stopPlanOnGenerationErrors) {
    this.stopPlanOnGenerationErrors = stopPlanOnGenerationErrors;
  }

  public boolean stopPlanOnGenerationErrors() {
    return this.stopPlanOnGenerationErrors;
  }

  /**
   * Insertion order is kept, so plugins are reported in registration order. Re-registering an id
   * replaces its path but keeps its original position.
   */
  public void registerMobileBuildPlugin(String id, String path) {
    mobileBuildPlugins.put(id, path);
  }

  public Map<String, String> getMobileBuildPlugins() {
    return Collections.unmodifiableMap(mobileBuildPlugins);
  }

  /**
   * Deletes every registered temporary file now rather than waiting for JVM exit, ignoring
   * failures. It then clears the temp-file and resource maps and drops the root model and
   * selection. Other settings, such as folders, deployer and server, remain.
   */
  public void dispose() {
    for (File file : tempFiles.values()) {
      if (file != null) {
        try {
          file.delete();
        } catch (Exception e) {
          // Ignore
        }
      }
    }
    tempFiles.clear();
    resources.clear();
    this.rootElement = null;
    this.selectedElements = null;
  }

  public void setGenerationErrors(Element errors) {
    this.generationErrors = errors;
  }

  public Element getGenerationErrors() {
    return generationErrors;
  }

  public void setMobileBuildDir(File buildDir) {
    this.mobileBuildDir = buildDir;
  }

  public File getMobileBuildDir() {
    return this.mobileBuildDir;
  }

}
