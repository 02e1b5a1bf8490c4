/*
 * Builds the dom4j "Configuration" document that describes one generation run, with four child
 * sections: Properties, Plugins, Styles and FileEncodings. Properties come from the DeployContext,
 * the launch configuration, a cloud-service lookup and the file locations of installed bundles.
 * Plugins are gathered from fixed plugin lists, referenced unit projects, validation rules,
 * referenced workspace projects and lib providers. A shared set of ids is used across these
 * sources, and by the recursive Require-Bundle walkers, to skip ids already added. Each section is
 * sorted at the end, so the output order does not depend on HashSet or HashMap iteration.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.base.Joiner;
import com.google.common.io.Closer;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.debug.LaunchConfigurations;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.commons.mf.ui.classpath.CydeRexClassPath;
import com.cyderex.commons.startup.ProductUtils;
import com.cyderex.commons.startup.commons.resources.ResourceHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.IComponentsProject;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Bundle;

public class GenerationConfFactory {

  private GenerationConfFactory() {
    // only static methods
  }
  
  /**
   * Every path goes through getCanonicalPath, and bundle roots go through FileLocator, so any I/O
   * or lookup failure is thrown straight to the caller. The webapp, ide.ui and DeployCore bundles
   * must be installed, because Platform.getBundle returns null for an unknown id. eventSocketPort
   * is written as text and is not checked.
   */
  public static Document createNew(DeployContext ctx, int eventSocketPort) throws Exception {
    ILaunchConfiguration launchConf = ctx.getLaunchConfiguration();
    ICloudService cloudService = DeployHelper.getCloudService(launchConf);
    IWebProject modelRoot = ctx.getRootElement();
    Bundle webappBundle = Platform.getBundle("com.cyderex.generator.webapp");
    // toFileURL turns the bundle root into a file: URL, so getFile() further down yields a
    // directory path.
    URL webappPluginURL = FileLocator.toFileURL(webappBundle.getEntry("/"));
    URL uiPluginURL = FileLocator.toFileURL(Platform.getBundle("com.cyderex.ide.ui").getEntry("/"));
    URL deployCorePluginURL = FileLocator.toFileURL(DeployCore.getDefault().getBundle().getEntry("/"));
    // Minute precision with no separators, so generationTime is a 12-digit string.
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
    IProject[] referencedProjects = ctx.getReferencedProjects();
    Element conf = DocumentFactory.getInstance().createDocument().addElement("Configuration");
    Element properties = conf.addElement("Properties");
    Element plugins = conf.addElement("Plugins");
    Element styles = conf.addElement("Styles");
    Element fileEncodings = conf.addElement("FileEncodings");
    
    File lockDir = null;
    File epProjectDir = null;
    // For these three model types the lock directory sits in the enterprise project, for example
    // an enterprise project at /ws/ep gives /ws/ep/.Temp~. Every other type falls back to the
    // project folder in the next step.
    if (ctx.getProjectType() == ProjectType.WEBMODEL
        || ctx.getProjectType() == ProjectType.MODULE
        || ctx.getProjectType() == ProjectType.DATAMODEL) {
      epProjectDir = ctx.getEnterpriseProject().getLocation().toFile();
      lockDir = new File(epProjectDir, ".Temp~");
    }
    if (lockDir == null) {
      lockDir = new File(ctx.getProjectFolder(), ".Temp~");
    }
    // Without a launch configuration the flag is false rather than read.
    boolean hostAlwaysAllowed = launchConf != null
        && LaunchConfigurations.getBoolean(DeployLaunchAttribute.HOST_ALWAYS_ALLOWED, launchConf);
    
    addProperty("projectName", ctx.getProject().getName(), properties);
    addProperty("projectType", ctx.getProjectType().toString(), properties);
    // Each phase is rendered through GenerationPhase.toString, so JSP and LOGIC become
    // "MVCPagesOnly|Logic", and JSP_FULL would print the same text as JSP.
    addProperty("phases", Joiner.on("|").join(ctx.getGenerationPhases()), properties);
    addProperty("generationTime", df.format(new Date(ctx.getTime())), properties);
    addProperty("outputPath", ctx.getOutputFolder().getCanonicalPath(), properties);
    addProperty("defaultEncoding", Strings2.defaultIfEmpty(getDefaultRuntimeEncoding(ctx), ""), properties);
    addProperty("wrVersion", ProductUtils.VERSION, properties);
    addProperty("wrBuildId", ProductUtils.BUILD_ID, properties);
    // Map.Entry.toString gives "key=value", so the value looks like "components=12|pages=3" in
    // HashMap order.
    addProperty("wrModelStatistics", Joiner.on("|").join(computeModelStatistics(ctx).entrySet()), properties);    
    addProperty("ajaxActivated", "true", properties);
    addProperty("eventSocketPort", Integer.toString(eventSocketPort), properties);
    addProperty("lockDir", lockDir.getCanonicalPath(), properties);
    addProperty("applicationServer", ctx.getApplicationServer().getName(), properties);
    addProperty("hostAlwaysAllowed", Boolean.toString(hostAlwaysAllowed), properties);
    // normalizeDescriptors and cloudDeploy both mirror whether a cloud service was found for the
    // launch configuration.
    addProperty("normalizeDescriptors", Boolean.toString(cloudService != null), properties);
    addProperty("productionMode", Boolean.toString(ctx.isLaunchExecution()), properties);
    addProperty("cloudDeploy", Boolean.toString(cloudService != null), properties);
    // A cloud deploy gets a placeholder path under the application directory, and a local run
    // passes on the JVM's own derby.system.home, which may be unset.
    if (cloudService != null) {
      addProperty("derbySystemHome", "${app.dir}/WEB-INF/derby", properties);
    } else {
      addProperty("derbySystemHome", System.getProperty("derby.system.home"), properties);
    }
    // Stays empty for WEBPROJECT and BPM. Other types use the model's currentEnterpriseProjectName
    // attribute, or the project name when that is empty, so "Shop" gives "Shop_ROOT".
    String rootModuleName = "";
    if (ctx.getProjectType() != ProjectType.WEBPROJECT &&
        ctx.getProjectType() != ProjectType.BPM) {
      String epName = 
          Strings2.defaultIfEmpty(modelRoot.valueOf("@currentEnterpriseProjectName"), 
                         ctx.getProject().getName());
      rootModuleName = epName + "_ROOT";
    }
    addProperty("rootModuleName", rootModuleName, properties);
    addProperty("webappPluginDir", new File(
        webappPluginURL.getFile()).getCanonicalPath(), properties);
    addProperty("uiPluginDir", 
        new File(uiPluginURL.getFile()).getCanonicalPath(), properties);
    addProperty("deployCorePluginDir", new File(
        deployCorePluginURL.getFile()).getCanonicalPath(), properties);
    addProperty("projectPath", ctx.getTempProjectFile().getCanonicalPath(), properties);
    addProperty("dbConfigPath", ctx.getTempDBConfigFile().getCanonicalPath(), properties);
    addProperty("projectDir", ctx.getProjectFolder().getCanonicalPath(), properties);
    addProperty("enterpriseProjectDir", epProjectDir != null ? epProjectDir.getCanonicalPath(): "", properties);
    File tempI18NFile = ctx.getTempI18NExtraBundleFile();
    File tempI18NBundleKeysFile = ctx.getTempI18NBundleKeysFile();
    // These two and excludedProjects are the only properties with a type attribute. A missing temp
    // file gives an empty value.
    addProperty("i18nExtraBundleFile", 
        tempI18NFile != null ? tempI18NFile.getCanonicalPath(): "", properties, "file");
    addProperty("i18nBundleKeysFile", 
        tempI18NBundleKeysFile != null ? tempI18NBundleKeysFile.getCanonicalPath(): "", properties, "file");
    addProperty("excludedProjects", Joiner.on('|').join(ctx.getExcludedSubProjects()), properties, "list");
    
    // Seeded with the common, runtime and MVC ids, and the HashSet merges overlaps. Ids with no
    // installed bundle are skipped without a Plugin element, and paths are switched to forward
    // slashes.
    Set<String> pluginIds = new HashSet<>(CydeRexClassPath.getCommonsLibPluginIds());
    pluginIds.addAll(CydeRexClassPath.getRuntimePluginIds());
    pluginIds.addAll(CydeRexClassPath.getMvcPluginIds());
    for (String pluginId: pluginIds) {
      Bundle pluginBundle = Platform.getBundle(pluginId);
      if (pluginBundle != null) {
        String path = new File(FileLocator.toFileURL(pluginBundle.getEntry("/")).getFile()).getCanonicalPath();
        Element plugin = plugins.addElement("Plugin");
        plugin.addAttribute("id", pluginId);
        plugin.addAttribute("path", normalizePath(path));
        plugin.addAttribute("common", "true");
      }
    }
    // Default component plugins are recorded in pluginIds, so the later sources below skip them.
    for (String pluginId: CydeRexClassPath.getDefaultPluginComponentsIds()) {
      pluginIds.add(pluginId);
      Bundle pluginBundle = Platform.getBundle(pluginId);
      if (pluginBundle != null) {
        String path = new File(FileLocator.toFileURL(pluginBundle.getEntry("/")).getFile()).getCanonicalPath();
        Element plugin = plugins.addElement("Plugin");
        plugin.addAttribute("id", pluginId);
        plugin.addAttribute("path", normalizePath(path));
        plugin.addAttribute("type", "components");
        plugin.addAttribute("common", "true");
      }
    }
    Map<String, String> componentsNames = new HashMap<String, String>();
    // Only unit projects not already listed are added. Their Require-Bundle dependencies come from
    // META-INF/MANIFEST.MF for workspace projects, and from the installed bundle's headers
    // otherwise.
    for (IUnitProject unitProject : UnitHelper.getReferencedUnitProjects(
        modelRoot,
        ComponentsProjectType.getSupportedType(ctx.getProject()))) {
      String internalName = unitProject.getInternalName();
      if (!pluginIds.contains(internalName)) {
        pluginIds.add(internalName);
        String path = 
            normalizePath(new File(unitProject.getAbsolutePath()).getCanonicalPath());
        componentsNames.put(path, internalName);
        plugins.addElement("Plugin").addAttribute("id", internalName).addAttribute("path", path).
          addAttribute("type", "components");
        if (unitProject.isWorkspaceProject()) {
          includeProjectDependencies(plugins, unitProject.getProject(), pluginIds);
        } else {
          includeBundleDependencies(plugins, Platform.getBundle(internalName), pluginIds);
        }
      }
    }
    // Location and name come from the workspace project when there is one, and from the installed
    // bundle otherwise. The Plugin element is added only for a non-blank path and an unseen name.
    // Dependencies are walked in both cases, and ids already known are skipped inside the walk.
    for (IValidationRule validationRule : VRuleHelper
        .getReferencedValidationRules(modelRoot, ctx.getProject())) {
      String path = null;
      String symbolicName = null;
      IComponentsProject componentsProject = validationRule.getProject();
      if (componentsProject.getWorkspaceProject() != null) {
        path = componentsProject.getWorkspaceProject().getLocation().toFile().getCanonicalPath();
        symbolicName = componentsProject.getWorkspaceProject().getName();
      } else {
        path = Bundles.getDirectory(componentsProject.getBundle()).getCanonicalPath();
        symbolicName = componentsProject.getBundle().getSymbolicName();
      }
      if (!Strings2.isBlank(path) && !pluginIds.contains(symbolicName)) {
        pluginIds.add(symbolicName);
        path = normalizePath(path);
        componentsNames.put(path, symbolicName);
        plugins.addElement("Plugin").addAttribute("id", symbolicName)
            .addAttribute("path", path).addAttribute("type", "components");
      }
      if (componentsProject.getWorkspaceProject() != null) {
        includeProjectDependencies(plugins, componentsProject.getWorkspaceProject(), pluginIds);
      } else {
        includeBundleDependencies(plugins, componentsProject.getBundle(), pluginIds);
      }
    }
    if (referencedProjects != null) {
      for (IProject project : referencedProjects) {
        // An inaccessible project is looked up as an installed bundle of the same name. It is
        // listed only if that bundle holds components or validation rules and its root exists as a
        // file.
        if (!project.isAccessible()) {
          Bundle bundle = Platform.getBundle(project.getName());
          if (isComponentsPlugin(bundle)) {
            String symbolicName = bundle.getSymbolicName();
            if (!pluginIds.contains(symbolicName)) {
              pluginIds.add(symbolicName);
              // resolve does not extract to a cache as toFileURL does, so the exists() check
              // decides whether the root is a usable directory.
              File file = new File(FileLocator.resolve(bundle.getEntry("/")).getFile());
              if (file.exists()) {
                String path = normalizePath(file.getCanonicalPath());
                componentsNames.put(path, symbolicName);
                plugins.addElement("Plugin").addAttribute("id", symbolicName)
                    .addAttribute("path", path).addAttribute("type", "components");
              }
            }
          }
        } else {
          // Units-nature projects are checked against pluginIds. Java-nature projects are added
          // without that check. Neither gets a type attribute or a normalized path.
          if (ProjectNatures.hasNature(project, "com.cyderex.ide.units.wrunitsnature")) {
            String projectName = project.getName();
            if (!pluginIds.contains(projectName)) {
              pluginIds.add(projectName);
              plugins.addElement("Plugin").addAttribute("id", project.getName())
                  .addAttribute("path", project.getLocation().toFile().getCanonicalPath());
            }
          } else if (ProjectNatures.hasNature(project, "org.eclipse.jdt.core.javanature")) {
            plugins.addElement("Plugin").addAttribute("id", project.getName())
            .addAttribute("path", project.getLocation().toFile().getCanonicalPath());            
          }
        }
      }
    }
    // Lib-provider ids already known are skipped, and one whose root folder does not exist on disk
    // is left out.
    for (String pluginId : DeployContributorHelper.getLibProviderPluginIds(modelRoot)) {
      if (!pluginIds.contains(pluginId)) {
        URL url = FileLocator.toFileURL(Platform.getBundle(pluginId).getEntry("/"));
        File folder = new File(url.getFile());
        if (folder.exists()) {
          plugins.addElement("Plugin").addAttribute("id", pluginId)
            .addAttribute("path", normalizePath(folder.getCanonicalPath()));
        }
      }
    }
    // Each style of a style-nature project among the referenced projects becomes one Style element
    // with its name and absolute path.
    for (IStyleModel.StyleInfo styleInfo : StylesPlugin.getStyleModel()
        .getStyleInfos("com.cyderex.ide.styles.wrstylenature", referencedProjects)) {
      styles.addElement("Style").addAttribute("name", styleInfo.name)
          .addAttribute("path", styleInfo.absolutePath);
    }
    // Keys are paths relative to WebContent, for example css/site.css.
    for (Map.Entry<String, String> entry : getRuntimeFileEncodings(ctx).entrySet()) {
      fileEncodings.addElement("File")
          .addAttribute("path", entry.getKey())
          .addAttribute("charset", entry.getValue());
    }
    // Sorting by element name and then the given attribute, ignoring case, fixes an order that the
    // hash-based collections above do not give.
    sortChildren(properties, "name");
    sortChildren(plugins, "path");
    sortChildren(styles, "name");
    sortChildren(fileEncodings, "path");
    return conf.getDocument();
  }
  
  /**
   * Any failure, including reading or parsing the manifest, is rethrown as a CoreException naming
   * the project. Closer closes the stream and keeps the first exception if closing also fails. A
   * project without a manifest adds nothing.
   */
  private static void includeProjectDependencies(Element plugins, IProject project, Set<String> pluginIds) throws CoreException {
    try {
      IFile manifestFile = project.getFile(new Path("META-INF/MANIFEST.MF"));
      if (manifestFile.exists()) {
        Closer closer = Closer.create();
        try {
          InputStream input = closer.register(manifestFile.getContents());
          Map<String, String> headers = ManifestElement.parseBundleManifest(input, null);
          String requireBundle = headers.get("Require-Bundle");
          includeDependencies(plugins, requireBundle, pluginIds);
        } catch (Exception e) {
          throw closer.rethrow(e);
        } finally {
          closer.close();
        }
      }
    } catch (Exception e) {
      throw new CoreException(Statuses.getErrorStatus(e,
          "Unable to resolve dependencies for " + project.getName(), DeployCore.getDefault().getBundle()));
    }
  }

  /**
   * Takes Require-Bundle from the installed bundle's headers and wraps any failure in a
   * CoreException. This method and includeDependencies call each other, one level per dependency.
   */
  private static void includeBundleDependencies(Element plugins, Bundle bundle, Set<String> pluginIds) throws CoreException {
    try {
      String requireBundle = bundle.getHeaders().get("Require-Bundle");
      includeDependencies(plugins, requireBundle, pluginIds);
    } catch (Exception e) {
      throw new CoreException(Statuses.getErrorStatus(e,
          "Unable to resolve dependencies for " + bundle.getSymbolicName(), DeployCore.getDefault().getBundle()));
    }
  }

  /**
   * Blank or missing headers add nothing. Ids starting with "com.cyderex.ide." are never added,
   * already known ids are skipped, and dependencies that are not installed are dropped silently.
   * Each added bundle has its own requirements walked recursively.
   */
  private static void includeDependencies(Element plugins, String requireBundle, Set<String> pluginIds) throws Exception {
    if (StringUtils.isBlank(requireBundle)) {
      return;
    }
    // Only each clause's value, the bundle name, is used, and attributes and directives are
    // dropped, so "a.b;resolution:=optional,c.d" yields a.b and c.d.
    ManifestElement[] elements = ManifestElement.parseHeader("Bundle-ClassPath", requireBundle);
    for (ManifestElement manifestElement : elements) {
      String dependencyId = manifestElement.getValue(); 
      if (!dependencyId.startsWith("com.cyderex.ide.") && !pluginIds.contains(dependencyId)) {
        Bundle depBundle = Platform.getBundle(dependencyId);
        if (depBundle != null) {
          // The id is recorded before recursing, so a Require-Bundle cycle stops at the contains
          // check instead of looping. These entries get no type attribute and no slash
          // normalization.
          pluginIds.add(dependencyId);
          String path = new File(FileLocator.toFileURL(depBundle.getEntry("/")).getFile()).getCanonicalPath();
          plugins.addElement("Plugin").addAttribute("id", dependencyId).addAttribute("path", path);
          includeBundleDependencies(plugins, depBundle, pluginIds);
        }
      }
    }
  }

  /**
   * Returns true when the bundle has a ValidationRules entry, or when a Component.xml exists at
   * any depth under Components. A null bundle, or one with neither, gives false.
   */
  private static boolean isComponentsPlugin(Bundle bundle) {
    if (bundle == null) {
      return false;
    }
    if (bundle.getEntry("ValidationRules") != null) {
      return true;
    }
    if (bundle.getEntry("Components") != null) {
      Enumeration<?> en = bundle.findEntries("Components", "Component.xml", true);
      if (en != null && en.hasMoreElements()) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Same as the three-argument form, plus a type attribute on the returned Property element.
   */
  private static Element addProperty(String name, String value, Element properties, String type) {
    return addProperty(name, value, properties).addAttribute("type", type);
  }
  
  /**
   * Appends a Property child with a name attribute and the value as its text, then returns it so a
   * caller can add attributes.
   */
  private static Element addProperty(String name, String value, Element properties) {
    Element proElement = properties.addElement("Property").addAttribute("name", name);
    proElement.setText(Strings2.defaultIfEmpty(value, ""));
    return proElement;
  }
  
  /**
   * Only swaps separators, so C:\ws\lib becomes C:/ws/lib, and case and drive letter are kept.
   */
  private static String normalizePath(String path) {
    return path.replace("\\", "/");
  }

  /**
   * components is the sum of direct children of every ViewComponents and every Operations element,
   * so 3 and 4 view components plus 2 operations give "9". pages is the model's own count of Page
   * elements under SiteView, Area or HybridModuleDefinition, passed on as returned.
   */
  private static Map<String, String> computeModelStatistics(DeployContext ctx) {
    Map<String, String> statistics = new HashMap<>();
    IWebProject modelRoot = ctx.getRootElement();
    int componentCount = 0;
    Iterator<IViewComponents> viewComponentsIterator = modelRoot.<IViewComponents>selectElements("get-by-qname('ViewComponents')").iterator();
    while (viewComponentsIterator.hasNext()) {
      componentCount += viewComponentsIterator.next().selectElements("*").size();
    }
    Iterator<IOperations> operationsIterator = modelRoot.<IOperations>selectElements("get-by-qname('Operations')").iterator();
    while (operationsIterator.hasNext()) {
      componentCount += operationsIterator.next().selectElements("*").size();
    }
    String pageCount = modelRoot.valueOf("count(get-by-qname('Page')[parent::SiteView or parent::Area or parent::HybridModuleDefinition])");
    statistics.put("components", Integer.toString(componentCount));
    statistics.put("pages", pageCount);
    return statistics;
  }

  /**
   * Charset that applies to the WebContent folder; it may be empty, which the caller turns into
   * "".
   */
  private static String getDefaultRuntimeEncoding(DeployContext ctx) {
    IFolder webContent = ctx.getProject().getFolder("WebContent");
    return ResourceHelper.getContextualDefaultCharset(webContent, null);
  }
  
  /**
   * The visitor returns true for folders so the walk descends, and false for files, which have no
   * children. Files whose charset is null are left out. A failing walk is logged, and whatever was
   * gathered so far is returned.
   */
  private static Map<String, String> getRuntimeFileEncodings(DeployContext ctx) {
    final Map<String, String> result = new HashMap<>();
    final IFolder webContent = ctx.getProject().getFolder("WebContent");
    if (webContent != null && webContent.exists()) {
      final int segments = webContent.getProjectRelativePath().segmentCount();
      try {
        webContent.accept(new IResourceVisitor() {
          @Override
          public boolean visit(IResource resource) throws CoreException {
            if (resource == null || !(resource instanceof IFile)) {
              return true;
            }
            IFile file = (IFile) resource;
            String charset = ResourceHelper.getContextualDefaultCharset(file, webContent);
            if (charset != null) {
              // Drops the leading WebContent segments, so WebContent/css/site.css is keyed as
              // css/site.css.
              result.put(file.getProjectRelativePath().removeFirstSegments(segments).toString(), charset);
            }          
            return false;
          }
        });
      } catch (CoreException e) {
        Logs.logError(e, e.getLocalizedMessage(), DeployCore.getDefault().getBundle());
      }
    }
    return result;
  }
  
  /**
   * dom4j's content() list is backed by the element itself, so sorting it reorders the children in
   * place. Every child sorted here carries attr.
   */
  private static void sortChildren(Element element, final String attr) {
    List<Element> elements = element.content();
    Collections.sort(elements, new Comparator<Element>() {
      @Override
      public int compare(Element o1, Element o2) {
        int diff = o1.getName().compareToIgnoreCase(o2.getName());
        return diff == 0 ? o1.attributeValue(attr).compareToIgnoreCase(o2.attributeValue(attr)) : diff;
      }
    });
  }
  

}
