/*
 * Toggle action that adds or removes the builder with id com.cyderex.ide.units.unitsbuilder on the
 * selected project. selectionChanged stores the project and sets the action's checked state from
 * whether that builder is present. run flips that state and, when the builder is removed,
 * schedules a clean build.
 */
package com.cyderex.ide.units.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectBuilders;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.ui.jobs.CleanBuildJob;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class EnableTemplateScriptValidationAction implements IObjectActionDelegate {
    
    /**
     * Set by selectionChanged; run uses it as it stands.
     */
    private IProject project;

    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    // ignored
    }

    /**
     * For an accessible project, the action is enabled and is checked when the builder is present;
     * a closed project disables and unchecks it. A selection that is not a project clears the
     * field but leaves the action's state untouched.
     */
    public void selectionChanged(IAction action, ISelection selection) {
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
                        // Reading the description can fail; in that case the error is logged and
                        // the checked state stays as it was.
                        action.setChecked(ProjectBuilders.isBuilderPresent(project.getDescription(), "com.cyderex.ide.units.unitsbuilder"));
                    } catch (CoreException e) {
                        Logs.logError(e, UnitsPlugin.getDefault().getBundle());
                    }
                } else {
                    action.setChecked(false);
                    action.setEnabled(false);
                }
            }
        }
    }

    public void run(IAction action) {
        try {
            IProjectDescription description = project.getDescription();
            boolean builderPresent = ProjectBuilders.isBuilderPresent(description, "com.cyderex.ide.units.unitsbuilder");
            if (builderPresent) {
              ProjectBuilders.removeBuilder(description, "com.cyderex.ide.units.unitsbuilder");
            } else {
              ProjectBuilders.addBuilder(description, "com.cyderex.ide.units.unitsbuilder");
            }
            // Saving the changed description is what takes effect; editing the description object
            // alone changes nothing in the project.
            project.setDescription(description, null);
            // A clean build is scheduled only after removal, so that output from the removed
            // builder goes away; adding the builder schedules nothing.
            if (builderPresent) {
                new CleanBuildJob(project).schedule();
            }
        } catch (CoreException e) {
            Logs.logError(e, UnitsPlugin.getDefault().getBundle());
        }
    }
}
