/*
 * Moves model elements into an enterprise subproject and holds the steps that promotion and
 * demotion share. splitAndAppend picks a destination factory from the target's project nature,
 * moves the elements and their attributes into files held in a DestinationFileInfoCache, writes
 * that cache, and then re-saves the target model. The re-save reuses or creates the registered
 * model, lets a ModelModifier change it, saves it, and undoes any registration it caused. fixIds
 * rewrites element ids and adds a replacement for the manual event order of layout components.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.MultiFileProjectConverterHelper;
import com.cyderex.ide.model.WRImportMultiFileProjectContext;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * An utility to promote elements to the enterprise subproject.
 */
public final class EnterpriseElementsPromoter {

  private EnterpriseElementsPromoter() {
  }

  /**
   * Split source and append to target.
   */
  public static void splitAndAppend(IWebProject srcWebProject, TargetEnterpriseSubProjectInfo targetSubProjectInfo, Set<IMFElement> elements,
                                    Set<IDestintationInfoFactory.AttributesToMove> attributesToMoveSet, Set<String> movedElementIds,
                                    List<WRImportMultiFileProjectContext.ReplaceIdInfo> replaceIdInfoList,
                                    DestinationFileInfoCache destinationFileInfoCache, ModelModifier modelModifier) throws IOException,
    DocumentException {

    IProject targetProject = targetSubProjectInfo.project;

    IDestintationInfoFactory destintationInfoFactory = getDestintationInfoFactory(targetProject);

    if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
      WRCoreDebug.ENTERPRISE_PROJECT.debug("[%s] split and append %s elements in %s", targetSubProjectInfo.natureId, elements.size(), targetProject);
    }

    // A null factory (inaccessible project or none of the known natures) fails here, before
    // anything is moved.
    Preconditions.checkNotNull(destintationInfoFactory);
    destintationInfoFactory.movePromoting(elements, attributesToMoveSet, destinationFileInfoCache);

    // Both moves write into the same cache, which is saved once afterwards, before the target
    // model is re-saved.
    destintationInfoFactory.movePromotingElementsTo(targetSubProjectInfo, movedElementIds, srcWebProject, replaceIdInfoList,
                                                    destinationFileInfoCache);

    destinationFileInfoCache.saveAll();

    //
    // Re-fix ids and save
    //
    resaveTargetProjectAsMultiFile(targetProject, modelModifier, replaceIdInfoList);

  }

  // ---------------------------------------------------------

  public static abstract class ModelModifier {
    
    /**
     * Holds the failure from the latest process call that threw. A later call that succeeds does
     * not clear it.
     */
    private Throwable throwable;

    /**
     * Catches any Throwable from doProcess, Errors included, and stores it instead of throwing, so
     * callers must check getThrowable afterwards.
     */
    public final void process(IProject targetProject, 
                              IMFRootElement model,
                              List<WRImportMultiFileProjectContext.ReplaceIdInfo> replaceIdInfoList) {
      try {
        doProcess(targetProject, model, replaceIdInfoList);
      } catch (Throwable e) {
        this.throwable = e;
      }
    }
    
    public Throwable getThrowable() {
      return throwable;
    }

    // -----
    
    protected abstract void doProcess(IProject targetProject,
                                      IMFRootElement model,
                                      List<WRImportMultiFileProjectContext.ReplaceIdInfo> replaceIdInfoList);
    
  }
  
  /**
   * Uses the registered model if there is one. Otherwise it creates one and unregisters it
   * afterwards. Errors are logged and rethrown as a RuntimeException.
   */
  private static void resaveTargetProjectAsMultiFile(IProject targetProject, 
                                                     ModelModifier modelModifier,
                                                     List<WRImportMultiFileProjectContext.ReplaceIdInfo> replaceIdInfoList) {
    IFile modelFile = targetProject.getFile("Model.wr");
    IMFRootElement model = null;
    // Records whether a model was already registered for the file, so the finally block
    // unregisters only a model that this call caused to exist.
    boolean alreadyExists = true;
    try {
      if (MFPlugin.getDefault().getModel(modelFile) == null) {
        alreadyExists = false;
      }
      // the registered model (one an editor showed keeps none once the editor closes) gets its id provider here too
      model = MFUIPlugin.getDefault().createModel(modelFile, "webml", true, null);
      Preconditions.checkNotNull(model);

      if (modelModifier != null) {
        // replaceIdInfoList is null when called through the two-argument overload.
        modelModifier.process(targetProject, model, replaceIdInfoList);
        if (modelModifier.getThrowable() != null) {
          // A failure recorded by the modifier skips the save, so a partly modified model is not
          // written.
          throw modelModifier.getThrowable();
        }
      }

      // Listeners are detached in the finally block, whether or not the save succeeds.
      MFUIPlugin.saveProject(model, modelFile, null);
      
    } catch (Throwable e) {
      // Every failure is logged against the core plugin's bundle and then wrapped.
      Logs.logError(e, e.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
      throw new RuntimeException("Cannot resave target model", e);
    } finally {
      // Listeners are removed even when creation succeeded but the modifier or the save failed.
      if (model != null) {
        ((AbstractMFIdProvider) model.getIdProvider()).removeListeners();
      }
      if (!alreadyExists) {
        if (model != null) {
          MFUIPlugin.getDefault().unregister(model);
        }
        // If this check throws while a failure is being handled, its IllegalStateException
        // replaces the RuntimeException thrown above.
        Preconditions.checkState(MFPlugin.getDefault().getModel(modelFile) == null);
      }
    }

  }

  /**
   * Overload with no replacement list, used by the demoter.
   */
  static void resaveTargetProjectAsMultiFile(IProject targetProject, ModelModifier modelModifier) {
    resaveTargetProjectAsMultiFile(targetProject, modelModifier, null);
  }

  // ------

  /** Fixes the ids of the model, also adding the replacements of the manual event order of layout components. */
  public static final List<WRImportMultiFileProjectContext.ReplaceIdInfo> fixIds(final IMFRootElement rootElement,
                                                                                 final IProject project,
                                                                                 final MultiFileProjectConverterHelper.ReplacerConfiguration replacerConfiguration) {
    long startTime = System.currentTimeMillis();
    try {
      if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
        WRCoreDebug.ENTERPRISE_PROJECT.debug("Fix ids");
      }
      try {
        List<WRImportMultiFileProjectContext.ReplaceIdInfo> syntaxFixedIds = MultiFileProjectConverterHelper.fixSyntaxId(rootElement, project,
                                                                                                                     replacerConfiguration);
        // A null result from fixSyntaxId is returned as null; the timing in the inner finally is
        // still logged.
        if (syntaxFixedIds == null) {
          return null;
        }

        List<WRImportMultiFileProjectContext.ReplaceIdInfo> result = Lists.newArrayList();
        for (WRImportMultiFileProjectContext.ReplaceIdInfo r : syntaxFixedIds) {
          result.add(r);
          // Only layout components with manualEvents="true" and a non-empty manualEventOrder get
          // an extra entry. For events click and load, the entry is built from the joined names
          // "click load" and the current manualEventOrder value, and it follows the component's
          // own id entry.
          if (r.elem instanceof ILayoutComponent && "true".equals(r.elem.valueOf("@manualEvents"))
              && !Strings.isNullOrEmpty(r.elem.valueOf("@manualEventOrder"))) {
            List<String> eventNames = Lists.newArrayList();
            for (ILayoutEvent child : ((ILayoutComponent) r.elem).getLayoutEventList()) {
              eventNames.add(child.valueOf("@event"));
            }
            result.add(new WRImportMultiFileProjectContext.ReplaceIdInfo(r.elem, "manualEventOrder", Joiner.on(' ').join(eventNames),
                    r.elem.valueOf("@manualEventOrder")));
          }
        }

        return Collections.unmodifiableList(result);

      } finally {
        if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
          long deltaT = System.currentTimeMillis() - startTime;
          // Integer division, so 90000 ms is logged as 1 min.
          WRCoreDebug.ENTERPRISE_PROJECT.debug("Ids fixed in %s [ms], %s [min]", deltaT, deltaT / 60000);
        }
      }
    } catch (Throwable exception) {
      // Any failure, including one from fixSyntaxId, is wrapped with the same message.
      throw new RuntimeException("Cannot fix ids", exception);
    } finally {
      if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled() && "".equals("2")) {
        WRCoreDebug.ENTERPRISE_PROJECT.debug("New full model\n" + rootElement);
      }
    }
  }

  // -----------

  static IDestintationInfoFactory getDestintationInfoFactory(IProject project) {
    // Natures are tested in this order and the first match wins, so a project carrying both the
    // enterprise and the web model nature gets the enterprise factory. The wrprojectnature throws
    // UnsupportedOperationException instead of returning null.
    if (project == null || !project.isAccessible()) {
      return null;

    } else if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature")) {
      return new EnterpriseProject.DestintationInfoFactory(project);

    } else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature")) {
      return new DomainModelProject.DestintationInfoFactory(project);

    } else if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature")) {
      return new WebModelProject.DestintationInfoFactory(project);

    } else if (ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) {
      return new ModuleProject.DestintationInfoFactory(project);

    } else if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) {
      throw new UnsupportedOperationException();

    } else {
      return null;
    }
  }
  
}
