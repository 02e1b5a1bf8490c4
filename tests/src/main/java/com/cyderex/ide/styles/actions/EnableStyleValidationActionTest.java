/*
 * Checks that adding the style nature installs the style builder, and that the Style Validation
 * action delegate, given the project as its selection, turns that builder off and on. Each run
 * ends with a clean build in the background, which deleteProject waits for before it removes the
 * project.
 */
package com.cyderex.ide.styles.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.eclipse.core.resources.ProjectBuilders;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.styles.core.StyleNature;
import com.cyderex.ide.styles.ui.jobs.CleanBuildJob;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A style project gets the style builder with its nature; the project menu's toggle
 * turns the validation off and on again.
 */
public class EnableStyleValidationActionTest {

	/**
	 * The builder id looked for in the project's description.
	 */
	private static final String BUILDER = "com.cyderex.ide.styles.stylebuilder";

	private IProject project;

	/**
	 * A fresh project is made for each test, with the style nature added so that the builder is
	 * present from the start.
	 */
	@Before
	public void createStyleProject() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("StyleValidation");
		project.create(null);
		project.open(null);
		ProjectNatures.addNature(project, StyleNature.ID, null);
	}

	@After
	public void deleteProject() throws Exception {
		// the toggle ends with a clean build in the background: the project goes once it is done
		for (Job job : Job.getJobManager().find(null)) {
			// Joins every CleanBuildJob still known to the job manager.
			if (job instanceof CleanBuildJob) {
				job.join();
			}
		}
		project.delete(true, null);
	}

	private boolean hasBuilder() throws Exception {
		return ProjectBuilders.isBuilderPresent(project.getDescription(), BUILDER);
	}

	@Test
	public void toggleRemovesAndAddsTheStyleBuilder() throws Exception {
		assertTrue("the nature installs the style builder", hasBuilder());
		EnableStyleValidationAction delegate = new EnableStyleValidationAction();
		IAction action = new Action("Style Validation", IAction.AS_CHECK_BOX) {
		};
		// selectionChanged comes before each run so the check state matches the builder: checked
		// while it is present, unchecked once it is removed.
		delegate.selectionChanged(action, new StructuredSelection(project));
		assertTrue(action.isChecked());
		delegate.run(action);
		assertFalse(hasBuilder());
		delegate.selectionChanged(action, new StructuredSelection(project));
		assertFalse(action.isChecked());
		delegate.run(action);
		assertTrue(hasBuilder());
	}
}
