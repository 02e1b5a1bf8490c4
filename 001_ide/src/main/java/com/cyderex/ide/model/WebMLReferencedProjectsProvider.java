/*
 * Works out which workspace projects a CydeRex project depends on, either from the live model DOM
 * or from the saved Model.wr file. Saved results come from a cheap regex scan of the file text,
 * keyed by the owner project's Model.wr and cached until its modification stamp changes. Projects
 * that do not own a model are first mapped to the project that does, usually their enterprise
 * project. A null result means project dependencies are disabled, while an empty array means they
 * are enabled but none are declared.
 */
package com.cyderex.ide.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.CharSource;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.AbstractMFModelConverter;
import com.cyderex.commons.mf.AbstractReferencedProjectsProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/*
 * Provides the collections of eclipse projects that are referenced by CydeRex projects.
 * 
 */
public final class WebMLReferencedProjectsProvider extends AbstractReferencedProjectsProvider {

  /**
   * Captures the version attribute of the first webml processing instruction, e.g. <?webml
   * version="4.1.0"?> gives "4.1.0".
   */
  private static final Pattern VERSION_PROCESSING_INSTRUCTION_PATTERN           = Pattern.compile("(?s)<\\?webml [^>]*?version=\"([^\"]+)\"[^>]*>");
  /**
   * The \b keeps longer attribute names that end in this one from matching. Only the first tag
   * carrying the attribute is read.
   */
  private static final Pattern ENABLE_PROJECT_DEPENDENCIES_PATTERN              = Pattern.compile("<[^>]+\\benableProjectDependencies\\s*=\\s*\"([^\"]+)\"");
  private static final Pattern BPM_BASED_PATTERN                                = Pattern.compile("<[^>]+\\bbpm:bpmBased\\s*=\\s*\"([^\"]+)\"");
  /**
   * Matched repeatedly to collect the name of every ReferencedProject tag in document order.
   */
  private static final Pattern REFERENCED_PROJECT_PATTERN                       = Pattern.compile("(?s)<ReferencedProject [^>]*?name=\"([^\"]+)\"[^>]*>");

  /**
   * Both caches are keyed by the owner's Model.wr and are only touched inside synchronized(this),
   * so a stamp and its result always change together.
   */
  private final Map<IFile, Long> lastModifyTimestampCache = Maps.newHashMap();

  private final Map<IFile, IProject[]> referencedProjectsCache = Maps.newHashMap();

  @Override
  public boolean isValidFor(IFile file) {
    // Matches on the file name alone, whatever folder it is in. A null file gives false.
    if (file != null && "Model.wr".equals(file.getName())) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isValidFor(IMFRootElement root) {
    return root instanceof IWebProject;
  }

  @Override
  public IProject[] getCurrentReferencedProjects(IMFRootElement root) throws IOException, DocumentException {
    // The cast assumes the root is an MFElement. The list comes from the in-memory DOM, not from
    // the file on disk.
    return readReferencedProjects(((MFElement) root).getDOMElement());
  }

  @Override
  public IProject[] getSavedReferencedProjects(final IFile modelFile) {
    try {
      synchronized (this) {
        // The file's own project is replaced by the owner project. If no owner can be found, null
        // is returned.
        IProject prj = getReferencedProjectsOwnerProject(modelFile.getProject());
        if (prj == null) {
          return null;
        }
        IFile file = prj.getFile("Model.wr");
        long currentModificationStamp = file.getModificationStamp();
        Long lastModificationStamp = lastModifyTimestampCache.get(file);
        // The file is scanned again only when no stamp has been cached or the stamp has changed. A
        // null result is cached as well and returned until the file changes.
        if (lastModificationStamp == null || lastModificationStamp != currentModificationStamp) {
          IProject[] prjs = doGetReferencedProjects(file);
          referencedProjectsCache.put(file, prjs);
          lastModifyTimestampCache.put(file, currentModificationStamp);
        }
        return referencedProjectsCache.get(file);
      }
    } catch (RuntimeException exception) {
      // Unchecked exceptions pass through unchanged. Any other Throwable, including checked ones
      // from doGetReferencedProjects, is wrapped so callers only ever see unchecked exceptions.
      throw exception;
    } catch (Throwable exception) {
      throw new RuntimeException(exception);
    }
  }

  private static IProject[] doGetReferencedProjects(IFile file) throws Throwable {
    IProject project = file.getProject();
    // Model-owning natures are handled by scanning Model.wr as plain text, which avoids a full
    // parse.
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature") || ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature") || ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature") || ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature") || ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
      try {
        CharSource inputSupplier = Workspaces.asCharSource(file);
        String content = inputSupplier.read();
        Matcher matcher = ENABLE_PROJECT_DEPENDENCIES_PATTERN.matcher(content);
        // A missing flag, or any value other than "true", returns null, the same rule
        // readReferencedProjects applies.
        if (matcher.find() && "true".equals(matcher.group(1))) {
          Matcher versionMatcher = VERSION_PROCESSING_INSTRUCTION_PATTERN.matcher(content);
          // A missing or empty version fails with IllegalStateException. The catch below then
          // falls back to a full parse.
          Preconditions.checkState(versionMatcher.find(), "Version not found for file %s", file);
          String version = versionMatcher.group(1);
          Preconditions.checkState(!Strings.isNullOrEmpty(version), "Invalid empty version for file %s", file);
          // A negative comparison selects the legacy path: "4.1.0" derives the dependencies, while
          // "4.2.0" or later reads the ReferencedProject tags.
          boolean addDefaultDependencies = ((AbstractMFModelConverter)
              MFRegistry.getModelConverter("webml")).compareVersions(version, "4.2.0") < 0;
          if (addDefaultDependencies) {
            Matcher matcher1 = BPM_BASED_PATTERN.matcher(content);
            boolean isBPMBased = matcher1.find() && "true".equals(matcher1.group(1));
            Set<String> alreadyExistingRefPrjNames = Sets.newHashSet();
            // Only BPM-based models get a null validator. Only the keys of the returned map are
            // used, as project names.
            Map<String, String> refPrjs = WebMLModelConverter.retrieveReferencedProjectByOldSystem(project, alreadyExistingRefPrjNames, isBPMBased ? null : WebMLModelConverter.NO_BPM_PROJECTS_VALIDATOR);
            List<IProject> prjs = Lists.newArrayList();
            for (String name : refPrjs.keySet()) {
              IProject prj = Workspaces.getRoot().getProject(name);
              // The list is checked before adding so each project appears once, in first-seen
              // order.
              if (!prjs.contains(prj) && prj != null) {
                prjs.add(prj);
              }
            }
            return prjs.toArray(new IProject[0]);
          } else {
            Matcher matcher1 = REFERENCED_PROJECT_PATTERN.matcher(content);
            Set<String> names = Sets.newHashSet();
            List<IProject> prjs = Lists.newArrayList();
            while (matcher1.find()) {
              String name = matcher1.group(1);
              // Repeated and empty names are skipped before the workspace lookup.
              if (!names.contains(name) && !Strings.isNullOrEmpty(name)) {
                names.add(name);
                IProject prj = Workspaces.getRoot().getProject(name);
                if (!prjs.contains(prj) && prj != null) {
                  prjs.add(prj);
                }
              }
            }
            return prjs.toArray(new IProject[0]);
          }
        } else {
          return null;
        }
      } catch (final Throwable exception) {
        Logs.logError(exception, "Cannot retrieve ReferencedProject elements of " + project, WRCorePlugin.getDefault().getBundle());
        Document doc = Documents.parse(Workspaces.asByteSource(file), MFRegistry.getDocumentFactory("webml"));
        Element rootElement = doc.getRootElement();
        return readReferencedProjects(rootElement);
      }
    } else if (CydeRexNatures.isGenericWebProject(project)) {
      // The cast requires the owner's sub-project to be an IEnterpriseProject. A null lookup fails
      // the checkNotNull below.
      IProject mainEP = getReferencedProjectsOwnerProject(project);
      IEnterpriseProject enterpriseProject = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(mainEP);
      Preconditions.checkNotNull(enterpriseProject, "Main enterprise project not found for file %s", file);
      return enterpriseProject.getReferencedProjects();
    } else {
      throw new RuntimeException("Unexpected project nature for file " + file);
    }
  }

  private static final IProject getReferencedProjectsOwnerProject(IProject prj) {
    if (prj == null) {
      return prj;
    }
    // A project with any of these six natures owns its own Model.wr and is returned as is.
    if (ProjectNatures.hasNature(prj, "com.cyderex.ide.MobileNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.DataServiceNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.wrprojectnature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.WebNature") || ProjectNatures.hasNature(prj, "com.cyderex.ide.EnterpriseNature") || ProjectNatures.hasNature(prj, "com.cyderex.bpm.businessmodelingnature")) {
      return prj;
    }
    // Any other project resolves to the project of its enterprise project. Any failure here,
    // including a missing or shared sub-project, is logged and gives null.
    try {
      IEPSubProject epSubProject = EnterpriseCore.getDefault().getEPSubProject(prj);
      Preconditions.checkNotNull(epSubProject, "Missing sub project for %s", prj);
      if (epSubProject.isShared()) {
        throw new RuntimeException("TODO");
      }
      return epSubProject.getRelativeEnterpriseProject().getProject();
    } catch (final Throwable exception) {
      Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
      return null;
    }
  }

  public static final IProject[] readReferencedProjects(Element rootElement) throws IOException, DocumentException {
    // Unlike the text scan, this reads the attribute from the parsed root. An enabled model with
    // no references gives an empty array.
    if (!"true".equals(rootElement.valueOf("@enableProjectDependencies"))) {
      return null;
    }
    List<IProject> prjs = Lists.newArrayList();
    for (Object obj : rootElement.elements()) {
      Element child = (Element) obj;
      // Only direct children whose qualified name is exactly ReferencedProject are counted, so
      // nested or prefixed elements are ignored.
      if ("ReferencedProject".equals(child.getQualifiedName())) {
        String prjName = child.attributeValue("name");
        if (!Strings.isNullOrEmpty(prjName)) {
          IProject prj = Workspaces.getRoot().getProject(prjName);
          if (!prjs.contains(prj) && prj != null) {
            prjs.add(prj);
          }
        }
      }
    }
    return prjs.toArray(new IProject[0]);
  }

}
