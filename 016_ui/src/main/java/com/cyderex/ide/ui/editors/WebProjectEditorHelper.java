/*
 * Hooks a multi-page model editor's lifecycle. On open it refreshes the deploy actions and, in
 * debug mode, warns when a mobile project overrides runtime scripts. It also picks a title-image
 * overlay from the project's natures and decides when to show a loading progress bar. It logs how
 * long page creation took, frees the package colours on dispose, and builds a converter exception
 * handler from a model attribute. A static block registers a manual conversion handler builder for
 * "webml" when the class loads, and a static helper switches the editor to its layout view.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.IManualModelConversionHandler;
import com.cyderex.commons.mf.ui.MFUIRegistry;
import com.cyderex.commons.mf.ui.editors.AbstractMFMultiEditorHelper;
import com.cyderex.commons.mf.ui.editors.IModelConverterExceptionHandler;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.WRCoreDebug;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.figures.PackageColorsManager;
import com.cyderex.ide.ui.properties.items.CurrentLocalDeployPropertyItem;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.osgi.framework.Bundle;

public final class WebProjectEditorHelper extends AbstractMFMultiEditorHelper {

  /**
   * Shared by every instance and never reset, so only the first call that reaches the fallback
   * check in computeLoadingProgressBarRequired forces a progress bar.
   */
  private static boolean FIRST_STATIC_LOADING = true;

  @Override
  public void openedEditor(MFMultiEditor multiEditor) {
    CurrentLocalDeployPropertyItem.updateGenerateWebApplicationActions(
        multiEditor.getInputModel()
    );
    // The override check runs only when debugging is enabled, and any exception is logged against
    // the plugin bundle so opening the editor still completes.
    if (MFDebugHelper.ENABLED) {
      IProject project = multiEditor.getModelFile().getProject();
      try {
        checkOverriddenAppRuntimeFiles(project);
      } catch (Exception e) {
        Logs.logError(e, WRUIPlugin.getDefault().getBundle());
      }
    }
  }

  /**
   * Projects without the mobile nature are skipped, and only direct members of the folder are
   * scanned. For example, a.js, b.css and a subfolder yield just ["a.js"].
   */
  private void checkOverriddenAppRuntimeFiles(IProject project) throws CoreException {
    if(!ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
      return;
    }
    IFolder appFolder = project.getFolder("MobileContent/app/runtime");
    List<String> fileNames = Lists.newArrayList();
    if(appFolder.exists()) {
      for(IResource member: appFolder.members()) {
        if(member instanceof IFile && (((IFile) member).getName().endsWith(".js"))) {
          fileNames.add(member.getName());
        }
      }
    }
    // No warning is shown when the folder is missing or holds no .js files.
    if(fileNames.isEmpty()) {
      return;
    }

    // asyncExec queues the dialog on the UI thread, so it appears after openedEditor has returned.
    Displays.getDisplay().asyncExec(new Runnable() {
      @Override
      public void run() {
        MessageDialog.openWarning(
            Workbenches.getActiveShell(), 
            "Runtime Overridden", 
            "This project is overriding the following runtime libraries: " + 
                Joiner.on(", ").join(fileNames) + 
                ". Changes to the sources may not be reflected in the generated app.");
      }
    });
  }

  /**
   * Natures are tested in a fixed order and the first match wins, so a project with both the
   * Enterprise and Module natures gets the enterprise overlay. Any throwable, or no matching
   * nature, yields null.
   */
  private static WebMLImages getOverlayKeyOfEnterpriseProjects(IFile file) {
    try {
      IProject project = file.getProject();
      if (project.hasNature("com.cyderex.ide.EnterpriseNature")) {
        return WebMLImages.ENTERPRISE_PROJECT_NATURE_OVR;
      } else if (project.hasNature("com.cyderex.ide.DataModelNature")) {
        return WebMLImages.DATAMODEL_PROJECT_NATURE_OVR;
      } else if (project.hasNature("com.cyderex.ide.WebModelNature")) {
        return WebMLImages.WEBMODEL_PROJECT_NATURE_OVR;
      } else if (project.hasNature("com.cyderex.ide.ModuleNature")) {
        return WebMLImages.MODULE_PROJECT_NATURE_OVR;
      }
    } catch (Throwable ex) {
      // nothing to do
    }
    return null;
  }

  @Override
  public Image getEditorTitleImage(
      final ImageDescriptor imageDesc,
      final IFile file) {
    // imageDesc is not consulted. With no matching nature the method returns null instead of an
    // image.
    WebMLImages overlayKey = getOverlayKeyOfEnterpriseProjects(file);
    if (overlayKey != null) {
      return WebMLImages.MODEL_WR.get(null, overlayKey, null, null);
    }
    return null;
  }

  @Override
  public void createdPages(MFMultiEditor mfMultiEditor, long t) {
    if (WRCoreDebug.ENTERPRISE_PROJECT.isEnabled()) {
      // t is a start time from System.currentTimeMillis, so dt is the elapsed milliseconds. It is
      // computed only when the debug option is on.
      long dt = System.currentTimeMillis() - t;
      WRCoreDebug.ENTERPRISE_PROJECT.debug(
          "%s created pages in %s [ms]",
          new Object[] { mfMultiEditor, dt });
      if ("".equals("x")) {
        MessageDialog.openInformation(
            null,
            "Created Pages",
            mfMultiEditor + " created pages in " + dt + " [ms]");
      }
    }
  }

  @Override
  public boolean computeLoadingProgressBarRequired(IFile file) {
    try {
      // More than 100 model files always needs the bar: 101 returns true, while 100 falls through
      // to the first-load flag. A failure while counting also falls through.
      if (MultiFileProjectSaver.getModelFiles(file.getProject(),true).size() > 100) {
        return true;
      }
    } catch (Throwable t) {
    }
    if (FIRST_STATIC_LOADING) {
      FIRST_STATIC_LOADING = false;
      return true;
    }
    return false;
  }

  static {
    // Runs once, when the class is loaded. The registered builder reports this plugin's bundle.
    MFUIRegistry.registerManualModelConversionHandlerBuilder(
        new IManualModelConversionHandler.AbstractManualModelConversionHandlerBuilder("webml") {
          @Override
          public Bundle getBundle() {
            return WRUIPlugin.getDefault().getBundle();
          }
        }
    );
  }

  @Override
  public void dispose(MFMultiEditor mfMultiEditor) {
    // Releases the package colours held for this editor.
    PackageColorsManager.getDefault().dispose(mfMultiEditor);
  }

  @Override
  public IModelConverterExceptionHandler buildModelConverterExceptionHandler(
      IMFRootElement inputModel,
      String sourceModelUri) throws
      ClassNotFoundException, InstantiationException, IllegalAccessException,
      IllegalArgumentException, SecurityException, NoSuchMethodException,
      InvocationTargetException {
    // The attribute's value, the plugin bundle and the source URI are passed to buildHanlder, and
    // its reflective exceptions propagate to the caller.
    return IModelConverterExceptionHandler.Helper.buildHanlder(
        WRUIPlugin.getDefault().getBundle(),
        inputModel.valueOf("@wrModelConverterExceptionHandler"), sourceModelUri);
  }

  @Override
  public String getModelTitle(IEditorInput input) {
    // File inputs are titled with their project's name, any other input with its own name, and a
    // null input with "".
    IFileEditorInput fileEditorInput = input instanceof IFileEditorInput?(IFileEditorInput) input:null;
    if(fileEditorInput != null){
      IFile f2 = fileEditorInput.getFile();
      return f2.getProject().getName();
    } else {
      return input != null?input.getName():"";
    }
  }

  public static void activeLayoutViewEditor(MFMultiEditor multiEditor) {
    LayoutViewerEditor editor = null;
    // Takes the first LayoutViewerEditor in list order.
    for (MFGraphEditor graphEditor : multiEditor.getGraphEditorList()) {
      if (graphEditor instanceof LayoutViewerEditor) {
        editor = (LayoutViewerEditor) graphEditor;
        break;
      }
    }
    // Throws NullPointerException when there is no layout editor and IllegalStateException when it
    // is already active, so callers must rule out both cases.
    Preconditions.checkNotNull(editor);
    Preconditions.checkState(multiEditor.getActiveGraphEditor() != editor);
    multiEditor.setActiveEditor(editor);
  }

}
