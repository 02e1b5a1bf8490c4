/*
 * Enables a "Synchronize with Repository" action for selected model elements and, when run,
 * delegates to the team provider's own synchronize action. calculateEnabled resolves the project
 * of the first selected element's root. It then loads a CVS or SVN synchronize delegate by
 * reflection and feeds it the parent folders of the selected elements' files; the delegate's
 * enabled state decides. run reuses the project and delegate stored by the last enablement check,
 * and saves dirty editors before synchronizing.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.WebProjectEditorPartListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.osgi.framework.Bundle;

public class WRSynchronizeWithRepositoryAction extends LazySelectionAction {

  private IActionDelegate action;
  private IProject project;
  
  public WRSynchronizeWithRepositoryAction(IWorkbenchPart part) {
    super(part);
    setText("Synchronize with Repository");
    setToolTipText(getText());
  }

  /**
   * Clears both fields before each check; any failure counts as disabled. On a disabled result
   * only the delegate is dropped, which is enough to make run do nothing.
   */
  protected boolean calculateEnabled() {
    boolean result = false;
    try {
      project = null;
      action = null;
      result = doCalculateEnabled();
    } catch (Throwable e) {
      // intentionally swallow exception
    } finally {
      if (!result) {
        action = null;
      }
    }
    return result;
  }

  protected boolean doCalculateEnabled() throws Exception {
    List<IMFElement> selectedElements = SelectionHelper.getModelElements(getSelection(), true);
    if (selectedElements==null || selectedElements.isEmpty()) {
      return false;
    }
    IMFRootElement rootElement = selectedElements.get(0).getRootElement();
    if (rootElement==null) {
      return false;
    }
    project = MFPlugin.getDefault().getFile(rootElement).getProject();
    if (project==null) {
      return false;
    }
     
    action = createSynchronizeAction(project);
    
    if (action==null) {
      return false;
    }

    Set<IResource> resources = computeResource(selectedElements, project);
    if (resources.isEmpty()) {
      return false;
    }
    
    // The delegate receives the folder set with a null action, and its enablement is read through
    // the IHandler interface.
    action.selectionChanged(null, new StructuredSelection(new ArrayList<IResource>(resources)));
    return ((IHandler)action).isEnabled();
  }

  /**
   * Collects the parent folder of each existing main file. The set collapses elements stored in
   * the same folder, and the project argument is not consulted.
   */
  protected Set<IResource> computeResource(List<IMFElement> selectedElements,
      IProject project) {
    Set<IResource> resources = Sets.newHashSet();
    if (selectedElements!=null) {
      for (IMFElement element : selectedElements) {
        IFile file = MFPlugin.getDefault().getFileByMainElement(element, false);
        if (file!=null && file.exists()) {
          IContainer parent = file.getParent();
          if (parent!=null) {
            resources.add(parent);
          }
        }
      }
    } 
    return resources; 
  }

  @Override
  public void run() {
    
    try {
      
      if (action==null || project==null) {
        return;
      }
      
      boolean exit = true;
      try {
        // Loads the project's Model.wr model; synchronizing proceeds only when saving dirty
        // editors returns true, and any failure here aborts after logging.
        IMFRootElement rootElement = MFPlugin.getDefault().getModel(project.getFile("Model.wr"));
        exit = !WebProjectEditorPartListener.saveDirtyEditors((IWebProject)rootElement, false);
      } catch (Throwable e) {
        exit=true;
        Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
      }
      
      if (!exit) {
          action.run(null);
      } 
          
    } catch (Throwable e) {
      Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
    }
    
  }

  /**
   * CVS is checked first. SVN is tried only when its UI bundle is available, and any other project
   * gets null, which disables the action.
   */
  private static final IActionDelegate createSynchronizeAction(IProject project) throws Exception {
    if (MFPlugin.isCVSProject(project)) {
      Bundle bundle = Platform.getBundle("org.eclipse.team.cvs.ui");
      Class<?> clazz = bundle
          .loadClass("org.eclipse.team.internal.ccvs.ui.actions.SyncAction");
      return (IActionDelegate) clazz.getConstructor().newInstance();
    } else if (MFPlugin.ORG_ECLIPSE_TEAM_SVN_UI_BUNDLE != null && MFPlugin.isSVNProject(project)) {
      Bundle bundle = MFPlugin.ORG_ECLIPSE_TEAM_SVN_UI_BUNDLE;
      Class<?> clazz = bundle.loadClass("org.eclipse.team.svn.ui.action.local.SynchronizeAction");
      return (IActionDelegate) clazz.getConstructor().newInstance();
    }
    return null;
  }

}
