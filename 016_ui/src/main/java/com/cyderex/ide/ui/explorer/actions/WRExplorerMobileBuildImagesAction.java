/*
 * Opens the mobile branding wizard in a dialog on the active shell. The action is enabled only
 * when `MobileBuildImagesWizard.findMobileProject` finds a project in the selection, although
 * `run` creates the wizard without passing that selection.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.wizards.Wizards;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.wizards.MobileBuildImagesWizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;

/**
 * Action opening the wizard that prepares the mobile branding assets.
 */
public final class WRExplorerMobileBuildImagesAction extends
    WRExplorerSelectionDispatchAction {

  /**
   * Creates a new instance.
   * 
   * @param site the site
   */
  public WRExplorerMobileBuildImagesAction(IWorkbenchSite site) {
    super(site);
    setText("Prepare branding assets...");
    setToolTipText(getText());
  }

  @Override
  public void selectionChanged(IStructuredSelection selection) {
    IProject project = MobileBuildImagesWizard.findMobileProject(selection);
    setEnabled(project != null);
  }

  @Override
  public void run(IStructuredSelection selection) {
    try {
      MobileBuildImagesWizard wizard = new MobileBuildImagesWizard();
      Wizards.openDialog(Workbenches.getActiveShell(), wizard, false);
    } catch (Exception exception) {
      Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
    }
  }
}
