/*
 * Checks the components builder on template files and the project menu's toggle for the
 * template/script validation builder. The first test makes a components project with
 * WebComponentsProjectWizard, adds one template with an unclosed if and one valid template, runs a
 * full build and compares their problem markers. The second test runs the action delegate against
 * a bare check-box action: selection updates the check state, and each run flips the builder.
 * Cleanup waits for clean-build jobs before it deletes the project.
 */
package com.cyderex.ide.units.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import com.cyderex.commons.eclipse.core.resources.ProjectBuilders;
import com.cyderex.ide.units.ui.jobs.CleanBuildJob;
import com.cyderex.ide.units.ui.wizards.WebComponentsProjectWizard;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.After;
import org.junit.Test;

/**
 * The components builder marks a broken Groovy template of a web components project, and only that
 * one; the project menu's toggle adds and removes the template/script validation builder.
 */
public class ComponentsBuildTest {

	/**
	 * The builder id that the toggle adds and removes.
	 */
	private static final String BUILDER = "com.cyderex.ide.units.unitsbuilder";

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("BuiltComponents");

	@After
	public void deleteProject() throws Exception {
		// find(null) returns every job; joining each CleanBuildJob first means the project is not
		// deleted while one of them still runs.
		for (Job job : Job.getJobManager().find(null)) {
			if (job instanceof CleanBuildJob) {
				job.join();
			}
		}
		project.delete(true, null);
	}

	@Test
	public void brokenTemplateGetsAProblemMarker() throws Exception {
		// The description only carries the project's name; the wizard creates the project from it.
		WebComponentsProjectWizard.createProject(ResourcesPlugin.getWorkspace().newProjectDescription(project.getName()),
				project, new NullProgressMonitor());
		project.getFolder("Components/Broken").create(true, true, null);
		IFile template = project.getFile("Components/Broken/Logic.template");
		template.create(new ByteArrayInputStream("<% if ( %>".getBytes(StandardCharsets.UTF_8)), true, null);
		IFile sound = project.getFile("Components/Broken/Input.template");
		sound.create(new ByteArrayInputStream("<% def total = 1 %>${total}".getBytes(StandardCharsets.UTF_8)), true, null);
		// A full build with a null monitor runs every builder of the project before it returns.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		IMarker[] markers = template.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		assertTrue("the template's syntax error is marked", markers.length > 0);
		markers = sound.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		// When a marker is present, its message becomes the assertion text, so a failure shows
		// what the builder reported.
		assertEquals(markers.length > 0 ? String.valueOf(markers[0].getAttribute(IMarker.MESSAGE)) : "", 0, markers.length);
	}

	@Test
	public void toggleAddsAndRemovesTheValidationBuilder() throws Exception {
		project.create(null);
		project.open(null);
		EnableTemplateScriptValidationAction delegate = new EnableTemplateScriptValidationAction();
		// The anonymous subclass is needed because Action is abstract; AS_CHECK_BOX lets isChecked
		// show the state the delegate sets.
		IAction action = new Action("Template Validation", IAction.AS_CHECK_BOX) {
		};
		// selectionChanged sets the check from the project's builders: unchecked before the first
		// run, checked after it.
		delegate.selectionChanged(action, new StructuredSelection(project));
		assertFalse(action.isChecked());
		delegate.run(action);
		assertTrue(ProjectBuilders.isBuilderPresent(project.getDescription(), BUILDER));
		delegate.selectionChanged(action, new StructuredSelection(project));
		assertTrue(action.isChecked());
		delegate.run(action);
		assertFalse(ProjectBuilders.isBuilderPresent(project.getDescription(), BUILDER));
	}
}
