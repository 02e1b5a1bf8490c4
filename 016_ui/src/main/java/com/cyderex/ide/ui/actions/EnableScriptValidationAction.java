/*
 * Toggles a project's "com.cyderex.ide.core.wrcorebuilder" builder from a project context-menu
 * action whose checked state mirrors whether the builder is configured. selectionChanged records
 * the selected project and updates the action's enabled and checked state. run relies on that
 * recorded project: it adds or removes the builder and writes the description back. The builder
 * identifier is repeated in each call, so all of its uses must stay identical.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectBuilders;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.jobs.CleanBuildJob;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class EnableScriptValidationAction implements IObjectActionDelegate {

  private IProject project;

  @Override
  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection) {
    // Clearing first means a selection that is not a project leaves project null, while the
    // action's enabled and checked state stays as it was.
    project = null;

    if (selection == null) {
      return;
    }

    if (selection instanceof IStructuredSelection) {
      Object obj = ((IStructuredSelection) selection).getFirstElement();
      if (obj instanceof IProject) {
        project = (IProject) obj;
        if (project.isAccessible()) {
          action.setEnabled(true);
          try {
            boolean isPresent = ProjectBuilders
                .isBuilderPresent(project.getDescription(), "com.cyderex.ide.core.wrcorebuilder");
            action.setChecked(isPresent);
          } catch (CoreException e) {
            Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
          }
        } else {
          // A project that is not accessible is shown unchecked and disabled, yet project still
          // refers to it.
          action.setChecked(false);
          action.setEnabled(false);
        }
      }
    }
  }

  @Override
  public void run(IAction action) {
    try {
      IProjectDescription description = project.getDescription();
      boolean isPresent = ProjectBuilders
          .isBuilderPresent(description, "com.cyderex.ide.core.wrcorebuilder");

      if (isPresent) {
        ProjectBuilders.removeBuilder(description, "com.cyderex.ide.core.wrcorebuilder");
      } else {
        ProjectBuilders.addBuilder(description, "com.cyderex.ide.core.wrcorebuilder");
      }
      project.setDescription(description, null);

      // A clean build is scheduled only after the builder is removed, not after it is added.
      if (isPresent) {
        new CleanBuildJob(project).schedule();
      }
    } catch (CoreException e) {
      Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
    }
  }

}
