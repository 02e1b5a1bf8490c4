/*
 * Copies chosen model elements from their owner projects into one or more web model projects, and
 * can also delete them from the owners. For each owner, demote builds a detached master copy
 * through MasterCopy and has each target's destination factory paste it into files held in one
 * shared DestinationFileInfoCache. That cache is written once, and only after that are the
 * elements removed from owners whose copy was not empty. Each target model is then re-saved
 * through EnterpriseElementsPromoter with a cloning modifier, which receives the copied ids only
 * when the sources are kept.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.ModelAccessException;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WRImportMultiFileProjectContext;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * An utility to demote elements to web model projects, with or without delete original elements.
 */
public final class EnterpriseElementsDemoter {

  private EnterpriseElementsDemoter() {
  }

  /**
   * Both arguments must be non-empty, or checkState throws IllegalStateException before any work.
   * A failure while copying from any owner is thrown before saveAll runs, so nothing collected in
   * the cache is written.
   */
  public static void demote(IEnterpriseProject enterpriseProject,
                            Set<IProject> targetWebModelProjects,
                            Map<IProject, Collection<String>> demotingElementIdsByOwnerProject,
                            boolean removeFromSource) {
    Preconditions.checkState(!targetWebModelProjects.isEmpty());
    Preconditions.checkState(!demotingElementIdsByOwnerProject.isEmpty());

    // One cache serves every owner and every target, so all pastes into the same destination file
    // build up before the single saveAll below.
    DestinationFileInfoCache destinationFileInfoCache = new DestinationFileInfoCache();
    // Union of the ids of every element the copies created, nested ones included, as gathered by
    // each MasterCopy.
    Set<String> allElementIds = Sets.newHashSet();
    // Only owners whose copy held at least one element are listed here, so only those are later
    // cleaned up.
    Set<IProject> copiedOwnerProjects = Sets.newHashSet();

    //
    // Copy elements to web project
    //

    for (Map.Entry<IProject, Collection<String>> entry : demotingElementIdsByOwnerProject.entrySet()) {
      IProject sourceProject = entry.getKey();
      Collection<String> elementIds = entry.getValue();
      try {
        // Passing false keeps the sources untouched until the copies have been written by saveAll.
        MasterCopy masterCopy = demoteToWebModelProjects(sourceProject,
                                                         elementIds,
                                                         targetWebModelProjects,
                                                         destinationFileInfoCache,
                                                         false);
        // null means the id list was empty or no id resolved to an element of this owner.
        if (masterCopy != null) {
          copiedOwnerProjects.add(sourceProject);
          allElementIds.addAll(masterCopy.allIds);
        }
      } catch (Throwable exception) {
        throw new RuntimeException("Cannot move the following elements from project " + sourceProject + ":\n" + elementIds, exception);
      }
    }

    //
    // Persist modifications
    //

    destinationFileInfoCache.saveAll();

    // Removal uses the ids the caller asked for, not allIds; ids with no element in the model are
    // skipped inside removeFromProject.
    if (removeFromSource) {
      for (IProject sourceProject : copiedOwnerProjects) {
        removeFromProject(sourceProject, demotingElementIdsByOwnerProject.get(sourceProject));
      }
    }

    //
    // Re-fix ids and save
    //

    EnterpriseProjectRefactoringInput enterpriseProjectInput = new EnterpriseProjectRefactoringInput(enterpriseProject.getProject());

    for (IProject targetWebModelProject : targetWebModelProjects) {
      try {

        // When sources are kept, every copied id also still exists in an owner, and the modifier
        // receives all of them. When moving, it receives an empty set.
        Set<String> cloningElementIds = Sets.newHashSet();
        if (!removeFromSource) {
          cloningElementIds.addAll(allElementIds);
        }
        final EnterpriseElementsPromoter.ModelModifier modelIdFixer = new EnterpriseIdProviderSupport.CloningModelModifier(enterpriseProjectInput,
                                                                                                targetWebModelProject,
                                                                                                cloningElementIds);

        // resaveTargetProjectAsMultiFile logs and rethrows its own failures and those kept in the
        // modifier.
        EnterpriseElementsPromoter.resaveTargetProjectAsMultiFile(targetWebModelProject, modelIdFixer);

        if (modelIdFixer.getThrowable() != null) {
          throw modelIdFixer.getThrowable();
        }

      } catch (Throwable exception) {
        // A failure on one target ends the loop, so later targets are not re-saved even though the
        // destination files have already been written.
        throw new RuntimeException("Cannot copy elements to " + targetWebModelProject, exception);
      }
    }

  }

  // ---------------------------------------------------------

  /**
   * Returns the master copy of the copied elements, or <code>null</code> if nothing was copied.
   */
  private static MasterCopy demoteToWebModelProjects(IProject sourceProject,
                                                     Collection<String> elementIds,
                                                     Set<IProject> targetWebModelProjects,
                                                     DestinationFileInfoCache destinationFileInfoCache,
                                                     boolean removeFromSource) {
    Preconditions.checkNotNull(elementIds);
    Preconditions.checkNotNull(targetWebModelProjects);

    // With no ids or no targets the method returns null before checking sourceProject, so a null
    // source is accepted in that case.
    if (!elementIds.isEmpty() && !targetWebModelProjects.isEmpty()) {
      Preconditions.checkNotNull(sourceProject);
      Preconditions.checkArgument(sourceProject.isAccessible());

      MasterCopy masterCopy;
      try {
        masterCopy = new MasterCopy(sourceProject, elementIds);
      } catch (Throwable exception) {
        throw new RuntimeException("Cannot create master copy", exception);
      }
      // size counts only top-level copies, one per resolved id. It is zero when every id was
      // unknown or belonged to another project.
      if (masterCopy.size <= 0) {
        return null;
      }

      // The same master copy serves every target, and getCopiedElements rejects elements that
      // already have a parent. With two or more targets, each paste must therefore leave the
      // master elements detached.
      for (IProject targetWebModelProject : targetWebModelProjects) {
        try {
          Preconditions.checkNotNull(masterCopy);
          Preconditions.checkNotNull(targetWebModelProject);
          Preconditions.checkArgument(targetWebModelProject.isAccessible());

          // The factory is null for an inaccessible project or an unknown nature, and the
          // checkNotNull below turns that into the wrapped failure.
          IDestintationInfoFactory destintationInfoFactory = EnterpriseElementsPromoter.getDestintationInfoFactory(targetWebModelProject);
          if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
            WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] demote %s elements in %s", EnterpriseElementsDemoter.class.getSimpleName(), masterCopy.size, targetWebModelProject);
          }
          Preconditions.checkNotNull(destintationInfoFactory);
          destintationInfoFactory.pasteDemoting(masterCopy.getCopiedElements(), destinationFileInfoCache);

        } catch (Throwable exception) {
          throw new RuntimeException("Cannot copy elements to " + targetWebModelProject, exception);
        }
      }

      // When removeFromSource is set, the source is re-saved here, before the destination cache is written.
      if (removeFromSource) {
        removeFromProject(sourceProject, elementIds);
      }

      return masterCopy;

    }

    return null;
  }

  /**
   * Removes each listed element from both the model tree and its DOM, then re-saves the project. A
   * failure on one id stops the remaining ids; ModelModifier.process records it, and
   * resaveTargetProjectAsMultiFile rethrows it before saving, so the model is not written.
   */
  private static void removeFromProject(IProject sourceProject, final Collection<String> elementIds) {
    try {
      EnterpriseElementsPromoter.ModelModifier modelModifier = new EnterpriseElementsPromoter.ModelModifier() {
        @Override
        public void doProcess(IProject targetProject,
                              IMFRootElement model,
                              List<WRImportMultiFileProjectContext.ReplaceIdInfo> replaceIdInfoList) {
          for (String elementId : elementIds) {

            try {
              MFElement mfElement = (MFElement) model.getElementById(elementId);
              // Ids with no element in this model are skipped silently.
              if (mfElement == null) {
                continue;
              }
              MFElement mfParent = (MFElement) mfElement.getParentElement();
              try {
                // A ModelAccessException here is ignored, and the DOM removal below still runs.
                mfParent.removeChild(mfElement);
              } catch (ModelAccessException e) {
                // ignore
              }

              Element element = mfElement.getDOMElement();
              Element parent = element.getParent();
              // The DOM parent is null when the element is already detached, and the removal is
              // then skipped.
              if (parent != null) {
                parent.remove(element);
              }
            } catch (Throwable exception) {
              throw new RuntimeException("Cannot remove element by id " + elementId, exception);
            }
          }
        }
      };

      EnterpriseElementsPromoter.resaveTargetProjectAsMultiFile(sourceProject, modelModifier);

    } catch (Throwable exception) {
      throw new RuntimeException("Cannot remove elements from " + sourceProject, exception);
    }
  }

  // --------------------------------------------------------------------------

  /**
   * Contains info about elements to copy and theirs relations.
   */
  private static final class MasterCopy {

    // IMPORTANT the copiedElements must be re-attached exactly once after copy, or copies will be lost
    private final Set<Element> copiedElements;

    /**
     * Number of top-level copied elements, which is one per resolved id.
     */
    public final int size;

    /**
     * Ids of every element the copy created, descendants included, read-only.
     */
    public final Collection<String> allIds;

    MasterCopy(IProject sourceProject, Collection<String> elementIds) throws MFException, CoreException {
      Preconditions.checkNotNull(sourceProject);

      Collection<String> allIds = Sets.newHashSet();
      this.copiedElements = computeCopiedElements(sourceProject, elementIds, allIds);
      Preconditions.checkNotNull(copiedElements);
      this.size = copiedElements.size();
      this.allIds = Collections.unmodifiableCollection(allIds);

    }

    /**
     * @return the master copy of all involved {@link Element}. The {@link Element}'s are still disconnected, so must be re-attached.
     */
    Set<Element> getCopiedElements() {
      // Throws if any element has been given a parent since it was copied.
      for (Element elem : copiedElements) {
        if (elem.getParent() != null) {
          throw new RuntimeException("The following element has been re-attached:\n" + elem.asXML());
        }
      }
      return copiedElements;
    }

    /**
     * Loads a model of the source's Model.wr and detaches its id provider listeners. It then makes
     * a detached DOM copy of each requested element, and the notifier records every non-empty id
     * attribute into allIds.
     */
    private static Set<Element> computeCopiedElements(IProject sourceProject, Collection<String> elementIds, final Collection<String> allIds)
      throws MFException, CoreException {

      Function<Element, Void> elementCreationNotifier = new Function<Element, Void>() {
        @Override
        public Void apply(Element createdElement) {
          Preconditions.checkNotNull(createdElement);

          // Created elements with no id attribute, or an empty one, add nothing to allIds.
          String id = createdElement.attributeValue("id");
          if (!Strings.isNullOrEmpty(id)) {
            allIds.add(id);
          }

          return null;
        }
      };

      IWebProject webProject = (IWebProject) MFUIPlugin.getDefault().createModel(sourceProject.getFile("Model.wr"), "webml",
                                                                                 false, null);
      Preconditions.checkNotNull(webProject);
      ((AbstractMFIdProvider) webProject.getIdProvider()).removeListeners();

      Set<Element> elements = Sets.newHashSet();
      Set<IMFElement> visitedMFElements = Sets.newHashSet();
      for (String elementId : elementIds) {
        MFElement mfElement = (MFElement) webProject.getElementById(elementId);
        // Elements owned by another project, and ids with no element, add nothing to the copy.
        if (EnterpriseCore.belongsToOtherProject(mfElement)) {
          continue; // ignored
        }
        if (mfElement == null) {
          continue; // ignored
        }
        // Walks from the element up to the root and fails if it or any ancestor was already taken.
        // For example, ids [p, c] with c inside p fail on c, and a repeated id fails the second
        // time. The check only looks upward, so [c, p] passes and copies both.
        for (IMFElement parent = mfElement; parent != null; parent = parent.getParentElement()) {
          Preconditions.checkState(!visitedMFElements.contains(parent), "Parent already visited");
        }
        visitedMFElements.add(mfElement);

        Element domElement = mfElement.getDOMElement();
        Preconditions.checkNotNull(domElement, "DOMElement with id %s is missing", elementId);
        // The original must be attached to a DOM parent.
        Preconditions.checkNotNull(domElement.getParent(), "Element with id %s has no parent", elementId);

        // Copies the DOM element under the webml namespace and passes the notifier that fills
        // allIds.
        Element copiedElement = MFElementHelper.createCopy(domElement, "webml", elementCreationNotifier);
        elements.add(copiedElement);
      }

      // Iteration follows the HashSet, not the order of the requested ids.
      return Collections.unmodifiableSet(elements);
    }

  }

}
