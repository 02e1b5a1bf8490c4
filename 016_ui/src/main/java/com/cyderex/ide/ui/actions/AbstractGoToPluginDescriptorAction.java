/*
 * Opens the plugin descriptor editor for each plugin type behind the selected edit parts. The
 * first selected model gives the web project and its components project type. From these it
 * gathers the unit projects the web project references, leaving out external ones hidden in the
 * palette, and the subclass maps each selected model to a type. The action is enabled only when at
 * least one type is found. Workspace types open from their file and others through a plugin-type
 * input, and all failures are reported together in one dialog.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.AbstractCydeRexViewEditorPaletteHandler;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.editors.PluginTypeEditorInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.FileEditorInput;

abstract class AbstractGoToPluginDescriptorAction<T extends ITopPluginType<?, ?, ?>>
  extends LazySelectionAction {
  /**
   * Editor id used for every editor this action opens.
   */
  private final String fEditorId;

  public AbstractGoToPluginDescriptorAction(IWorkbenchPart part, String editorId, String title, ImageDescriptor imageDescr) {
    super(part);
    setText(title);
    setDescription(getText());
    setImageDescriptor(imageDescr);
    fEditorId = editorId;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void run() {
    Set<T> set = getSelectedPluginElements();
    if (set == null || set.isEmpty()) {
      return;
    }
    // The set has already removed duplicate types, so each descriptor opens once.
    List<T> types = Lists.newArrayList(set);
    List<String> failedTypeNames = Lists.newArrayList();
    IWorkbenchPage page = Workbenches.getActivePage();
    for(T type: types) {
      if(type == null) {
        continue;
      }

      try {
        IEditorInput editorInput = null ;
        // Workspace types open the file supplied by the subclass; other types open through an
        // input that wraps the type itself.
        if (type.isWorkspaceType()) {
          IFile file = computeFileToOpen(type);
          editorInput = new FileEditorInput(file);
        } else {
          editorInput = new PluginTypeEditorInput(type);
        }
        page.openEditor(editorInput, fEditorId);
      } catch (Throwable e) {
        Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
        failedTypeNames.add(type.getName());
      }
    }
    if (!failedTypeNames.isEmpty()) {
      // One dialog lists every failed name, for example "Unable to open the plugin descriptor(s)
      // of A, B".
      ExceptionDialog.openException(Workbenches.getActiveShell(), "Open Plugin Descriptor Error",
          "Unable to open the plugin descriptor(s) of " + StringUtils.join(failedTypeNames, ", "), new MFException());
    }
	}

  protected abstract IFile computeFileToOpen(T type);

  @Override
  protected final boolean calculateEnabled() {
    Set<T> set = getSelectedPluginElements();
    if (set == null || set.isEmpty()) {
      return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  private Set<T> getSelectedPluginElements() {
    // Returns null when the selection is empty or the first selected model is not tied to a web
    // project, and an empty set when no selected part maps to a type.
    List<?> selection = getSelectedObjects();
    if (selection == null || selection.isEmpty()) {
      return null;
    }
    IWebProject webProject = null;
    // The first selected object, taken as an edit part, decides the web project for the whole
    // selection.
    Object firstModel = ((EditPart) selection.iterator().next()).getModel();
    if(firstModel instanceof IWebMLElement) {
      webProject = ((IWebMLElement) firstModel).getWebProject();
    }
    if(webProject == null) {
      return null;
    }
    
    // checkNotNull throws if the project has no supported components type, so getType never
    // receives a null type.
    ComponentsProjectType componentsProjectType =
        Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(MFPlugin.getDefault().getFile(webProject).getProject()));

    List<IUnitProject> pluginProjects = getAvailableProjects(webProject, componentsProjectType);
    
    Set<T> set = Sets.newHashSet();
    for (Object obj: selection) {
      if (!(obj instanceof EditPart)) {
        continue;
      }
      EditPart editPart = (EditPart) obj;
      Object element = editPart.getModel();

      T type = getType(element, pluginProjects, componentsProjectType);
      if (type != null) {
        set.add(type);
      }
    }
    return set;
  }

  /**
   * Subclass maps one model object to its plugin type among the given projects, or returns null
   * when there is none.
   */
  protected abstract T getType(Object element, List<IUnitProject> pluginProjects, ComponentsProjectType componentsProjectType);

  private static List<IUnitProject> getAvailableProjects(IWebProject webProject, ComponentsProjectType componentsProjectType) {
    List<IUnitProject> pluginProjects = new ArrayList<IUnitProject>();
    IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(webProject);
    List<IUnitProject> projects = UnitsPlugin.getUnitModel(componentsProjectType).getUnitProjects(referencedProjects);
    for (IUnitProject project : projects) {
      // External projects whose names are hidden in the view editor palette are left out, while
      // workspace projects are always kept.
      if(!project.isWorkspaceProject() && AbstractCydeRexViewEditorPaletteHandler.getHiddenExternalNames().contains(project.getExternalName())) {
        continue;
      }
      pluginProjects.add(project);
    }
    return pluginProjects;
  }
}
