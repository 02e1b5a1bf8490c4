/*
 * Repairs a project's XML document so that it agrees with its enterprise project, then chooses
 * which sub projects must be refreshed. For a project with the enterprise nature, updateDocument
 * first fixes the SubProject children through SubProjectIdUpdater. It drops invalid entries, gives
 * each entry a unique projectId and corrects natureIds. It then resolves the enterprise project
 * from the document, invalidates cached sub projects that were not initialized from it, reloads
 * them, and lets each sub project with a required nature write into the document. refreshCache
 * returns the enterprise project, when relevant, plus the sub projects matching this project or a
 * required nature.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.RunningMode;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.CydeRexNatures;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

final class DefaultDocumentUpdater implements IDocumentUpdater {

  /**
   * Duplicates in the constructor arguments collapse into one entry. An empty set makes
   * updateDocument return at once, and makes refreshCache return at most the enterprise project.
   */
  protected final Collection<String> requiredNatureIds;

  public DefaultDocumentUpdater(String... requiredNatureIds) {
    super();
    Preconditions.checkNotNull(requiredNatureIds);
    Set<String> set = Sets.newHashSet();

    for (String natureId : requiredNatureIds) {
      set.add(natureId);
    }

    // Wrapped as unmodifiable so that getRequiredNatureIds can hand out this same set without
    // callers being able to change it.
    this.requiredNatureIds = Collections.unmodifiableSet(set);
  }

  @Override
  public final Collection<String> getRequiredNatureIds() {
    return requiredNatureIds;
  }

  /**
   * Works out every repair in its constructor but applies none, with one exception: it clears the
   * "id" attribute of each SubProject element it visits. updateDocument applies the removals and
   * attribute changes afterwards.
   */
  private static final class SubProjectIdUpdater {

    private final Set<Element> childrenToRemove = Sets.newHashSet();

    private final Map<Element, String> newProjectIdsToSet = Maps.newHashMap();
    private final Map<Element, String> newNatureIdsToSet = Maps.newHashMap();

    public SubProjectIdUpdater(IProject project, Document doc) {
      // Only enterprise projects carry SubProject children to repair; any other project fails here
      // with IllegalArgumentException.
      Preconditions.checkArgument(ProjectNatures.hasNature(project,
          "com.cyderex.ide.EnterpriseNature"));
      Preconditions.checkNotNull(doc);

      ImmutableSetMultimap.Builder<String, Element> elementsByProjectIdBuilder =
          ImmutableSetMultimap.builder();
      Map<Element, String> physicalIdByElement = Maps.newHashMap();

      // Only direct children of the root named SubProject are examined; all other elements are
      // left as they are.
      for (Object obj : doc.getRootElement().elements()) {
        Element elem = (Element) obj;
        if (!"SubProject".equals(elem.getQualifiedName()))
          continue;

        elem.addAttribute("id", null);

        String subProjectName = elem.attributeValue("name");
        // An entry with no name cannot be resolved to a workspace project, so it is scheduled for
        // removal.
        if (Strings.isNullOrEmpty(subProjectName)) {
          childrenToRemove.add(elem);
          continue;
        }

        String subProjectNatureId = elem.attributeValue("natureId");

        IProject prj = Workspaces.getRoot().getProject(subProjectName);
        // An inaccessible project is kept only if its entry records a natureId; either way it is
        // excluded from the id and nature checks below.
        if (!prj.isAccessible()) {
          if (Strings.isNullOrEmpty(subProjectNatureId)) {
            childrenToRemove.add(elem);
          }
          continue;
        }

        // A missing projectId becomes "" so that all such elements share the empty key and get
        // fresh ids later.
        String projectId = Strings.nullToEmpty(elem.attributeValue("projectId"));
        IEPSubProject epSubProject =
            EnterpriseCore.getDefault().getEPSubProject(prj);
        Preconditions.checkNotNull(epSubProject, "Missing sub project for %s",
            prj);

        elementsByProjectIdBuilder.put(projectId, elem);

        String physicalProjectId =
            Strings.nullToEmpty(epSubProject.getPhysicalProjectId());
        physicalIdByElement.put(elem, physicalProjectId);

        // When the project lacks the recorded nature, the nature computed for the project is
        // scheduled as the replacement; if none can be computed, an IllegalStateException is
        // thrown.
        if (!ProjectNatures.hasNature(prj, subProjectNatureId)) {
          String natureId =
              CydeRexNatures.getComponingEnterpriseProjectNature(prj);
          Preconditions.checkState(!Strings.isNullOrEmpty(natureId),
              "Missing nature id for %s", prj);
          newNatureIdsToSet.put(elem, natureId);
        }
      }

      // Copied into a mutable map so that the elements without a projectId can be taken out and
      // handled after the duplicates.
      Map<String, Collection<Element>> map =
          Maps.newHashMap(elementsByProjectIdBuilder.build().asMap());
      Collection<Element> elementsWithoutProjectId = map.get("");
      map.remove("");
      // Holds every projectId in use. Each generated id is added to it, so no two elements can end
      // up with the same id.
      Set<String> projectIds = Sets.newHashSet(map.keySet());
      Preconditions.checkState(!projectIds.contains(""));
      for (Map.Entry<String, Collection<Element>> entry : map.entrySet()) {
        Collection<Element> elems = entry.getValue();
        // A projectId used by a single element is already unique and is kept.
        if (elems == null || elems.size() <= 1) {
          continue;
        }

        String projectId = entry.getKey();
        boolean firstMatchFound = false;
        for (Element elem : elems) {
          String newProjectId;
          String physicalId = physicalIdByElement.get(elem);
          // Within a duplicate group, only the first element whose physical id equals the shared
          // projectId keeps it. For example, A (physical "p1") and B (physical "p2") both carry
          // "p1": A keeps "p1" and B gets an id generated from "p2". If no element matches, every
          // element in the group is renumbered.
          if (projectId.equals(physicalId) && !firstMatchFound) {
            firstMatchFound = true;
            newProjectId = projectId;
          } else {
            // The excluded set is the physical ids of all other elements plus the projectIds in
            // use. The element's own physical id is removed from it, so the generator may return
            // that id when it is free.
            Set<String> ids = Sets.newHashSet(physicalIdByElement.values());
            ids.remove(physicalId);
            ids.addAll(projectIds);
            newProjectId = EnterpriseIdProviderSupport.generateRandomProjectId(
                physicalId, ids);
          }

          // A generated id equal to the current one records no change.
          if (projectId.equals(newProjectId)) {
            continue;
          }

          Preconditions.checkState(!projectIds.contains(newProjectId));
          projectIds.add(newProjectId);
          newProjectIdsToSet.put(elem, newProjectId);
        }
      }

      // Each element without a projectId gets a generated id that avoids all ids assigned so far.
      if (elementsWithoutProjectId != null) {
        for (Element elem : elementsWithoutProjectId) {
          String physicalId = physicalIdByElement.get(elem);
          String projectId = EnterpriseIdProviderSupport.generateRandomProjectId(
              physicalId, projectIds);
          Preconditions.checkState(!projectIds.contains(projectId));
          projectIds.add(projectId);
          newProjectIdsToSet.put(elem, projectId);
        }
      }

      // Elements are only scheduled for removal on paths that skip the id and nature work, so no
      // element may appear both among the removals and among the changes.
      for (Element elem : newProjectIdsToSet.keySet()) {
        Preconditions.checkState(!childrenToRemove.contains(elem),
            "The following element will be removed : %s", elem);
      }

      for (Element elem : newNatureIdsToSet.keySet()) {
        Preconditions.checkState(!childrenToRemove.contains(elem),
            "The following element will be removed : %s", elem);
      }
    }

    public Map<Element, String> getNewProjectIdsToSet() {
      return Collections.unmodifiableMap(newProjectIdsToSet);
    }

    public Set<Element> getChildrenToRemove() {
      return Collections.unmodifiableSet(childrenToRemove);
    }

    public Map<Element, String> getNewNatureIdsToSet() {
      return Collections.unmodifiableMap(newNatureIdsToSet);
    }

    /**
     * Reports only removals, new projectIds and new natureIds; the "id" attributes cleared in the
     * constructor are not counted.
     */
    public boolean isEmpty() {
      if (!childrenToRemove.isEmpty() || !newProjectIdsToSet.isEmpty()
          || !newNatureIdsToSet.isEmpty())
        return false;
      else
        return true;
    }
  }

  @Override
  public final void updateDocument(IProject project, Document doc)
      throws DocumentUpdaterException {
    Preconditions.checkNotNull(project);
    Preconditions.checkNotNull(doc);

    // With no required natures there is nothing to update, and the document is returned untouched.
    if (requiredNatureIds.isEmpty()) {
      return;
    }

    String projectName = project.getName();

    IFolder modelFolder = project.getFolder("Model");
    // A missing Model folder is only logged, and nothing is logged in tests mode; processing
    // continues either way.
    if (modelFolder == null || !modelFolder.isAccessible())
      if (!RunningMode.isTestsMode()) {
        Logs.logWarning("Missing folder " + modelFolder);
      }

    Element rootElement = doc.getRootElement();

    if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
      {
        SubProjectIdUpdater subProjectIdUpdater =
            new SubProjectIdUpdater(project, doc);

        if (!subProjectIdUpdater.isEmpty()) {
          for (Element child : subProjectIdUpdater.getChildrenToRemove()) {
            Logs.logWarning("Loading project " + projectName + ", "
                + child.asXML()
                + " is invalid: removed it");
            // Removals are applied before the attribute changes, which only touch elements that
            // remain.
            rootElement.remove(child);
          }

          for (Map.Entry<Element, String> entry : subProjectIdUpdater.getNewProjectIdsToSet().entrySet()) {
            Element elem = entry.getKey();
            String projectId = entry.getValue();

            String oldProjectId = elem.attributeValue("projectId");
            Logs.logWarning("Loading project "
                + projectName
                + ", "
                + elem.asXML()
                + " has invalid "
                + "projectId"
                + ": fixed it using "
                + projectId
                + " instead of "
                + oldProjectId
            );
            elem.addAttribute("projectId", projectId);
          }

          for (Map.Entry<Element, String> entry : subProjectIdUpdater.getNewNatureIdsToSet().entrySet()) {
            Element elem = entry.getKey();
            String natureId = entry.getValue();

            String oldNatureId = elem.attributeValue("natureId");
            Logs.logWarning("Loading project " + projectName + ", "
                + elem.asXML()
                + " has invalid natureId: fixed it using "
                + natureId + " instead of " + oldNatureId
            );
            elem.addAttribute("natureId", natureId);
          }

          // In debug mode the analysis is run again on the repaired document. Any change it still
          // finds means the repair did not settle, and a RuntimeException listing the leftovers is
          // thrown.
          if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
            subProjectIdUpdater = new SubProjectIdUpdater(project, doc);
            if (!subProjectIdUpdater.isEmpty()) {
              // Should never occurs
              throw new RuntimeException("Loading project " + projectName
                  + ", fixing SubProject elements failed:\n"
                  + "NewProjectIdsToSet=\n"
                  + subProjectIdUpdater.getNewProjectIdsToSet()
                  + "\n"
                  + "NewNatureIdsToSet=\n"
                  + subProjectIdUpdater.getNewNatureIdsToSet() + "\n"
                  + "ChildrenToRemove=\n"
                  + subProjectIdUpdater.getChildrenToRemove());
            }
          }
        }
      }
    }

    EnterpriseProject mainEPSubProject =
        EnterpriseProjectRetriever.getEnterpriseProject(doc, project);
    // Without an enterprise project only the SubProject repair above applies.
    if (mainEPSubProject == null) {
      return;
    }

    String mainEPSubProjectName = mainEPSubProject.getName();

    rootElement.addAttribute("currentEnterpriseProjectName",
        mainEPSubProjectName);

    {
      Collection<? extends IEPSubProject> epSubProjects =
          mainEPSubProject.getEPSubProjects(project, false);
      boolean needToRecomputeSubProjects = false;

      // A sub project whose initialization did not use this enterprise project is invalidated in
      // the EnterpriseCore cache, so the second getEPSubProjects call rebuilds it.
      for (IEPSubProject p : epSubProjects) {
        AbstractXMLEPSubProject epSubProject = (AbstractXMLEPSubProject) p;

        Set<String> epNames =
            epSubProject.getEnterpriseProjectNamesUsedForInitialization();

        if (!epNames.contains(mainEPSubProjectName)) {
          needToRecomputeSubProjects = true;

          IProject prj = epSubProject.getProject();
          EnterpriseCore.getDefault().invalidate(prj);
          if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
            WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] Invalidate %s project",
                DefaultDocumentUpdater.class, prj.getName());
          }
        }
      }

      if (needToRecomputeSubProjects) {
        // epSubProjects has been invalidated in cache.
        epSubProjects = mainEPSubProject.getEPSubProjects(project, false);
      }

      for (IEPSubProject p : epSubProjects) {
        if (p == null) {
          continue;
        }

        // The project's own entry cannot update its own document. The warning is logged with a
        // stack trace from a created exception, which is never thrown, and the loop goes on.
        if (projectName.equals(p.getName())) {
          Logs.logWarning(
              new Exception(p.getClass().getSimpleName()
                  + " cannot update owner document " + project),
              WRCorePlugin.getDefault().getBundle());
          continue;
        }

        AbstractXMLEPSubProject epSubProject = (AbstractXMLEPSubProject) p;
        Set<String> epNames =
            epSubProject.getEnterpriseProjectNamesUsedForInitialization();

        // After the reload, every sub project must have been initialized from this enterprise
        // project; otherwise a RuntimeException lists the names it did use.
        if (!epNames.contains(mainEPSubProjectName)) {
          throw new RuntimeException("Missing enterprise project "
              + mainEPSubProjectName + " for "
              + epSubProject.getName() + ":\n"
              + Joiner.on("\n").join(epNames));
        }

        String natureId = p.getNatureId();
        // Only sub projects whose nature is required write into the document.
        if (requiredNatureIds.contains(natureId)) {
          epSubProject.updateDocument(doc, project, mainEPSubProject);
        }
      }
    }

    // Assumes the document has a WebModel child under its root.
    if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
      // Removes enableURLFragments and urlFragment attributes from WebModel
      // element
      Element webModelElement =
          doc.getRootElement().element("WebModel");
      webModelElement.addAttribute("enableURLFragments", null);
      webModelElement.addAttribute("urlFragment", null);
    }
  }

  @Override
  public final Collection<IEPSubProject> refreshCache(IProject project,
      IProject mainEnterpriseProject) throws DocumentUpdaterException {
    Preconditions.checkNotNull(project);
    Preconditions.checkNotNull(mainEnterpriseProject);

    IEPSubProject epSubProject =
        EnterpriseCore.getDefault().getEPSubProject(project);
    Preconditions.checkNotNull(epSubProject, "Missing sub project for %s",
        project);

    EnterpriseProject mainEPSubProject =
        (EnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(
            mainEnterpriseProject);
    Preconditions.checkNotNull(mainEPSubProject,
        "Cannot update project %s because its parent Enterprise Project is not available.",
        project);

    Collection<? extends IEPSubProject> subProjects =
        mainEPSubProject.getEPSubProjects(null, true);
    if (!subProjects.contains(epSubProject)) {
      throw new RuntimeException("Missing sub project "
          + epSubProject + " for "
          + mainEnterpriseProject + ":\n"
          + Joiner.on("\n").join(subProjects));
    }

    Collection<IEPSubProject> result = Lists.newArrayList();

    if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
      result.add(mainEPSubProject);
    }

    // With no required natures, the result holds at most the enterprise project.
    if (!requiredNatureIds.isEmpty()) {
      for (IEPSubProject p : subProjects) {
        if (p == null) {
          continue;
        }

        if (result.contains(p)) {
          continue;
        }

        if (project.equals(p.getProject())
            || requiredNatureIds.contains(p.getNatureId())) {
          result.add(p);
        }
      }

      return result;
    }

    return result;
  }
}
