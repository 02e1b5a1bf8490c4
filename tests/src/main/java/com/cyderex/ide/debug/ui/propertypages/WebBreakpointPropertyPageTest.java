/*
 * Checks the property page of a model breakpoint against a small web model written into a
 * workspace project. The same model is registered with the model framework under that file, as if
 * the IDE had loaded it. Setup writes the XML to Model.wr and registers a root element built from
 * the same text. Teardown removes every breakpoint of the web debug model, unregisters the model
 * and deletes the project, in that order. The test sets a breakpoint on the page element, shows
 * the page in a fresh shell, walks the path tree, then clears the enabled checkbox and applies the
 * change.
 */
package com.cyderex.ide.debug.ui.propertypages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.debug.core.model.WebBreakpoint;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.dom4j.Document;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Properties page of a model breakpoint (Breakpoints view) on a model the IDE has loaded. */
public class WebBreakpointPropertyPageTest {

	/**
	 * Workspace project named bkpage, recreated for each test.
	 */
	private IProject project;

	/**
	 * Model.wr inside the project; this handle is the key the model is both registered and
	 * unregistered under.
	 */
	private IFile modelFile;

	@Before
	public void loadModel() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("bkpage");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// AVOID_NATURE_CONFIG records the nature id without running the nature's configure step.
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		modelFile = project.getFile("Model.wr");
		// One site view named Public holding one page with id page1 named Home; the breakpoint and
		// the tree assertions rely on these ids and names.
		String xml = "<WebProject id='prj'><WebModel id='wm'><SiteView id='sv1' name='Public'>"
				+ "<Page id='page1' name='Home'/></SiteView></WebModel></WebProject>";
		// Force true creates the file even if the workspace and the disk are out of sync.
		modelFile.create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, null);
		// the model as the IDE holds it once loaded (read here without the editor's licence check)
		Document document = MFPlugin.createReader("webml").read(new StringReader(xml));
		MFPlugin.getDefault().registerModel(modelFile, MFRegistry.getModelFactory("webml").createRootElement(document));
	}

	@After
	public void deleteProject() throws Exception {
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		// The true flag also deletes the breakpoints' markers, before the project that holds them
		// goes away.
		manager.removeBreakpoints(manager.getBreakpoints("web.debugModel"), true);
		MFPlugin.getDefault().unregisterModel(modelFile);
		project.delete(true, true, null);
	}

	@Test
	public void showsThePathToTheElementAndWritesTheEnabledFlag() throws Exception {
		// The element is addressed by the expression id('page1'), which matches the page in the
		// model that setup wrote.
		WebBreakpoint breakpoint = new WebBreakpoint(modelFile, "PAGE", "PAGE_EXECUTE", "id('page1')", "", "", "Home");
		// Adding it to the manager is what lets tearDown find and remove it by the debug model id.
		DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(breakpoint);
		Shell shell = new Shell();
		// The finally block disposes the shell even when an assertion fails, so no widgets are
		// left over for later tests.
		try {
			WebBreakpointPropertyPage page = new WebBreakpointPropertyPage();
			page.setElement(breakpoint);
			page.createControl(shell);
			// the project, then the site view and the page (the web model itself is left out)
			TreeItem projectItem = find(shell, Tree.class).getItem(0);
			assertEquals("bkpage", projectItem.getText());
			TreeItem siteViewItem = projectItem.getItem(0);
			assertTrue(siteViewItem.getText(), siteViewItem.getText().contains("Public"));
			TreeItem pageItem = siteViewItem.getItem(0);
			assertTrue(pageItem.getText(), pageItem.getText().contains("Home"));
			// The page is a leaf, and it is the item the tree selects, namely the breakpoint's
			// target.
			assertEquals(0, pageItem.getItemCount());
			assertEquals(pageItem, find(shell, Tree.class).getSelection()[0]);

			// The first Button in the walk is taken as the enabled checkbox; it starts checked
			// because a new breakpoint is enabled.
			Button enabled = find(shell, Button.class);
			assertTrue(enabled.getSelection());
			enabled.setSelection(false);
			// performOk returns true and writes the cleared checkbox into the breakpoint itself.
			assertTrue(page.performOk());
			assertFalse(breakpoint.isEnabled());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Searches depth-first in child order. A matching child is returned before its own children
	 * are searched, and an earlier child's descendants are searched before its later siblings.
	 * Null comes back when no control of the type exists.
	 */
	private static <T extends Control> T find(Composite parent, Class<T> type) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = find((Composite) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
