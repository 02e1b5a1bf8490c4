/*
 * Creates a workspace project whose Layout.xml names the page layout "Missing", adds the style
 * nature and runs a full build to get the problem marker for that value. It then runs the single
 * quick fix the marker help registry offers, expects a dirty layout configuration editor, saves
 * it, and checks that both the attribute and the marker are gone. After each test, editors are
 * closed without saving and the FixStyle project is deleted.
 */
package com.cyderex.ide.styles.ui.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.styles.core.StyleNature;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;
import com.cyderex.ide.styles.internal.core.resources.StyleMarker;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Test;

/**
 * The style builder marks a default page layout whose template is missing; the quick
 * fix the Problems view offers for it removes that layout from Layout.xml in the layout
 * configuration editor.
 */
public class StyleQuickFixTest {

	/**
	 * Only a handle: the test itself creates and opens the project.
	 */
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("FixStyle");

	@After
	public void deleteProject() throws Exception {
		// Passing false skips the save prompt, so a dirty editor left by a failed assertion cannot
		// hold up the run; editors close before their files are deleted.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		project.delete(true, null);
	}

	/**
	 * Runs a full build, then scans markers of the problem type and its subtypes on this one file
	 * only (depth zero). Returns the first marker whose "value" attribute is "Missing", or null; a
	 * marker without that attribute reads as null and never matches.
	 */
	private IMarker missingLayoutMarker(IFile layout) throws Exception {
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		for (IMarker marker : layout.findMarkers(StyleMarker.PROBLEM, true, IResource.DEPTH_ZERO)) {
			if ("Missing".equals(marker.getAttribute("value", null))) {
				return marker;
			}
		}
		return null;
	}

	@Test
	public void quickFixRemovesTheMissingPageLayout() throws Exception {
		project.create(null);
		project.open(null);
		IFile layout = project.getFile("Layout.xml");
		// The pageLayout value names a template that no file in the project provides.
		layout.create(new ByteArrayInputStream("<Layout pageLayout=\"Missing\"/>".getBytes(StandardCharsets.UTF_8)), true, null);
		// The nature is added after Layout.xml exists, so the later full build has the file to
		// check.
		ProjectNatures.addNature(project, StyleNature.ID, null);
		IMarker marker = missingLayoutMarker(layout);
		assertNotNull("the builder marks the missing page layout", marker);

		IMarkerResolution[] fixes = IDE.getMarkerHelpRegistry().getResolutions(marker);
		assertEquals(1, fixes.length);
		assertEquals("Remove invalid page layout 'Missing'", fixes[0].getLabel());
		// The resolution edits Layout.xml in the editor without saving, which is why the editor is
		// expected to be dirty and is saved explicitly.
		fixes[0].run(marker);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		assertTrue(page.getActiveEditor() instanceof LayoutConfigurationEditor);
		assertTrue(page.getActiveEditor().isDirty());
		page.saveEditor(page.getActiveEditor(), false);
		assertFalse(IOUtils.toString(layout.getContents(), "UTF-8").contains("pageLayout"));
		// A second full build runs here, so a null result shows the builder no longer finds the
		// layout.
		assertEquals(null, missingLayoutMarker(layout));
	}
}
