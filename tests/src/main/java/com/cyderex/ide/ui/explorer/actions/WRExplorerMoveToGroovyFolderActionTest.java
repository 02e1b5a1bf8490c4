/*
 * Checks when the groovy move action is enabled and what it does when run. A selection mixing a
 * groovy file and a text file leaves it disabled, and the groovy file alone enables it. Running it
 * moves the file into WebContent/WEB-INF/groovy, and after that the moved file no longer enables
 * it. The @Before builds a fresh project with the web nature for each test, and the @After deletes
 * it.
 */
package com.cyderex.ide.ui.explorer.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * "Move to Groovy Folder" of the Explorer's CydeRex submenu moves groovy files of a web
 * project into WebContent/WEB-INF/groovy, and is offered only for groovy files outside it.
 */
public class WRExplorerMoveToGroovyFolderActionTest {

	private IProject project;

	@Before
	public void createProject() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("groovymove");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.WebNature" });
		// Sets the nature ID without running its configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
	}

	@After
	public void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	@Test
	public void movesGroovyFilesIntoTheGroovyFolder() throws Exception {
		IFile script = project.getFile("Helper.groovy");
		script.create(new ByteArrayInputStream("x = 1".getBytes()), true, null);
		IFile other = project.getFile("notes.txt");
		other.create(new ByteArrayInputStream("x".getBytes()), true, null);
		// The constructor is given null here.
		WRExplorerMoveToGroovyFolderAction action = new WRExplorerMoveToGroovyFolderAction(null);

		// A single non-groovy file in the selection is enough to disable the action.
		action.selectionChanged(new StructuredSelection(new Object[] { script, other }));
		assertFalse(action.isEnabled());
		action.selectionChanged(new StructuredSelection(script));
		assertTrue(action.isEnabled());

		// No WebContent folders exist before this call, so the move has to create the target path
		// itself.
		action.run(new StructuredSelection(script));
		IFile moved = project.getFile("WebContent/WEB-INF/groovy/Helper.groovy");
		assertTrue(moved.exists());
		assertFalse(script.exists());
		// A groovy file already inside the groovy folder must not offer the move again.
		action.selectionChanged(new StructuredSelection(moved));
		assertFalse(action.isEnabled());
	}
}
