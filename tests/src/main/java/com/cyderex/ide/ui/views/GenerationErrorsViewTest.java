/*
 * Exercises the Generation Errors view in the live workbench and, separately, the template
 * reader's position tracking. The first test opens the view and hands it one error for a project.
 * It reads the tree through the view's private viewer field, then clears the view and expects an
 * empty tree and no problem markers left in the project. The second test checks the character
 * count reached after a CRLF line end.
 */
package com.cyderex.ide.ui.views;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.TrackingReader;
import com.cyderex.ide.ui.IWRUIConstants;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Collections;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * The Generation Errors view lists the errors a generator hands it under their project,
 * and Clear empties it and removes the generation markers.
 */
public class GenerationErrorsViewTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("generrors");

	@After
	public void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	@Test
	public void listsTheErrorsOfAProjectAndClears() throws Exception {
		project.create(null);
		project.open(null);
		// A generation marker already exists before the view is used, so Clear has a marker to
		// remove.
		project.createMarker("com.cyderex.ide.ui.generationError");
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		GenerationErrorsView view = (GenerationErrorsView) page.showView(IWRUIConstants.ID_GENERATION_ERRORS_VIEW);

		view.addGenerationErrors(project,
				Collections.singletonList(new GenerationError(project.getFile("Model.wr"), "Template failed")));
		Tree tree = viewer(view).getTree();
		// The project shows as one top-level item, and the error is its only child, labelled with
		// the message.
		assertEquals(1, tree.getItemCount());
		assertEquals(1, tree.getItem(0).getItemCount());
		assertEquals("Template failed", tree.getItem(0).getItem(0).getText());

		view.clear();
		assertEquals(0, tree.getItemCount());
		assertEquals(0, project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE).length);
	}

	/** A template error marker in a file with CRLF line ends starts at the error's column. */
	@Test
	public void crlfTemplateErrorReachesItsColumn() throws Exception {
		TrackingReader reader = new TrackingReader(new StringReader("ab\r\ncd"));
		reader.readToPosition(new Position(-1, 1, 1));
		// In "ab\r\ncd" the offsets run a=0, b=1, \r=2, \n=3, c=4, d=5. An expected count of 5 is
		// the offset of d, so both characters of the CRLF end must be counted.
		assertEquals(5, reader.getPosition().getCount());
	}

	private static TreeViewer viewer(GenerationErrorsView view) throws Exception {
		// The viewer is read by reflection from the private field named viewer, so renaming that
		// field breaks this test.
		Field field = GenerationErrorsView.class.getDeclaredField("viewer");
		field.setAccessible(true);
		return (TreeViewer) field.get(view);
	}
}
