/*
 * Checks the action that switches a web project's validation builder on and off. Each test uses a
 * new project tagged with the web project nature, without configuring that nature. The action is
 * driven the way the workbench drives it: selectionChanged sets the check state from the selected
 * project, and run toggles the builder. hasValidationBuilder reads the build spec to confirm each
 * step.
 */
package com.cyderex.ide.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * "Enable Script Validation" on an (old) web project shows whether the project's
 * validation builder is on, and toggles it.
 */
public class EnableScriptValidationActionTest {

	private IProject project;

	@Before
	public void createProject() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("scriptvalidation");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		// AVOID_NATURE_CONFIG keeps the nature's configure step from running. The test expects the
		// builder to be absent at the start.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
	}

	@After
	public void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	@Test
	public void togglesTheValidationBuilder() throws Exception {
		EnableScriptValidationAction delegate = new EnableScriptValidationAction();
		// An anonymous subclass is used because Action is abstract. AS_CHECK_BOX gives the action
		// the checked state that the test asserts on.
		IAction action = new Action("", IAction.AS_CHECK_BOX) {
		};
		delegate.selectionChanged(action, new StructuredSelection(project));
		assertFalse(action.isChecked());

		delegate.run(action);
		assertTrue(hasValidationBuilder());
		// Selection is sent again because the check state is taken from the project when the
		// selection changes, not when run is called.
		delegate.selectionChanged(action, new StructuredSelection(project));
		assertTrue(action.isChecked());

		// turned off, the project is cleaned in the background: that job ends well
		Job[] clean = new Job[1];
		// Keeps the job whose simple class name is CleanBuildJob when it is scheduled. The
		// listener is added only around the second run, so only the clean job from turning the
		// builder off is caught.
		JobChangeAdapter scheduled = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				if (event.getJob().getClass().getSimpleName().equals("CleanBuildJob")) {
					clean[0] = event.getJob();
				}
			}
		};
		Job.getJobManager().addJobChangeListener(scheduled);
		try {
			delegate.run(action);
		} finally {
			Job.getJobManager().removeJobChangeListener(scheduled);
		}
		// If no such job was scheduled, clean[0] stays null and the next line throws.
		assertFalse(hasValidationBuilder());
		clean[0].join();
		// join waits until the clean job ends. When the severity is not OK, the job's status text
		// is the failure message.
		assertEquals(clean[0].getResult().toString(), IStatus.OK, clean[0].getResult().getSeverity());
	}

	/**
	 * Scans the current build spec for the core builder id and returns true on the first match.
	 */
	private boolean hasValidationBuilder() throws Exception {
		for (ICommand command : project.getDescription().getBuildSpec()) {
			if ("com.cyderex.ide.core.wrcorebuilder".equals(command.getBuilderName())) {
				return true;
			}
		}
		return false;
	}
}
