/*
 * Toggles the style builder on the project picked in a context menu. selectionChanged remembers
 * the first selected element when it is a project, and sets the action's enabled and checked state
 * from whether the builder id is in that project's description. run flips the builder in the
 * description and writes it back. When the builder was removed, it also schedules a clean build
 * job.
 */
package com.cyderex.ide.styles.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectBuilders;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.ui.jobs.CleanBuildJob;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Toggles style validation for the selected project.
 */
public class EnableStyleValidationAction implements IObjectActionDelegate {

	private IProject project;

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Clearing the field first means run does nothing unless the latest selection's first
		// element is a project.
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
						// The checked state mirrors whether the builder id is in the description;
						// if reading the description fails, the error is only logged and the
						// checked state is left unchanged.
						action.setChecked(ProjectBuilders.isBuilderPresent(
								project.getDescription(),
								"com.cyderex.ide.styles.stylebuilder"));
					} catch (CoreException e) {
						Logs.logError(e, StylesPlugin.getDefault().getBundle());
					}
				} else {
					// A closed or missing project gets an unchecked, disabled action.
					action.setChecked(false);
					action.setEnabled(false);
				}
			}
		}
	}

	public void run(IAction action) {
		if (project == null) {
			return;
		}
		try {
			IProjectDescription description = project.getDescription();
			boolean builderPresent = ProjectBuilders.isBuilderPresent(
					description, "com.cyderex.ide.styles.stylebuilder");
			if (builderPresent) {
				ProjectBuilders.removeBuilder(description,
						"com.cyderex.ide.styles.stylebuilder");
			} else {
				ProjectBuilders.addBuilder(description, "com.cyderex.ide.styles.stylebuilder");
			}
			// Edits to the description take effect only once it is written back; the null monitor
			// means no progress is reported.
			project.setDescription(description, null);
			// builderPresent still holds the state from before the toggle, so the clean build runs
			// only after the builder was removed.
			if (builderPresent) {
				new CleanBuildJob(project).schedule();
			}
		} catch (CoreException e) {
			Logs.logError(e, StylesPlugin.getDefault().getBundle());
		}
	}

}
