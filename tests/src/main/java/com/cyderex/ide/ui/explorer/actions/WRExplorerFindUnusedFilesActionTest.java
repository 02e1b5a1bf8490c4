/*
 * Builds a throwaway project with the web nature, writes three groovy scripts and a model file,
 * then calls the action's private computeUnusedFiles through reflection and expects a set holding
 * only the script nothing reaches. Main.groovy is named by a script attribute of Properties.wr,
 * and util/Helper.groovy is reached only through Main's include line. Orphan.groovy is reached by
 * neither. Both tests share the project handle: each one creates and opens the project itself, and
 * the @After deletes it so that the next test starts from nothing.
 */
package com.cyderex.ide.ui.explorer.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

/**
 * "Find Unused Files" of a web project reports the groovy files of WebContent that no
 * groovy include and no model attribute names, and only those.
 */
public class WRExplorerFindUnusedFilesActionTest {

	/**
	 * getProject only returns a handle, so building this field creates nothing in the workspace.
	 */
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("unusedfiles");

	@After
	public void deleteProject() throws Exception {
		// The first true forces the delete and the second deletes the contents on disk, so files
		// left by one test cannot reach the next.
		project.delete(true, true, null);
	}

	@Test
	public void reportsOnlyTheUnreferencedFiles() throws Exception {
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.WebNature" });
		// AVOID_NATURE_CONFIG records the nature ID without running the nature's configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		// The include names util.Helper in dotted form; the final assertion leaves Helper out of
		// the result, so this line must resolve to util/Helper.groovy under the groovy folder.
		create("WebContent/WEB-INF/groovy/Main.groovy", "#include util.Helper\nreturn 1");
		create("WebContent/WEB-INF/groovy/util/Helper.groovy", "def x = 1");
		IFile orphan = create("WebContent/WEB-INF/groovy/Orphan.groovy", "def y = 2");
		// The script path is relative to WebContent, so it has to be matched against
		// WebContent/WEB-INF/groovy/Main.groovy.
		create("Model/WebModel/sv1/Properties.wr", "<Operation id='op1' script=\"WEB-INF/groovy/Main.groovy\"/>");

		// The Problems view is opened only so that the constructor receives a workbench part site.
		WRExplorerFindUnusedFilesAction action = new WRExplorerFindUnusedFilesAction(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().showView(IPageLayout.ID_PROBLEM_VIEW).getSite());
		action.selectionChanged(new StructuredSelection(project));
		assertTrue(action.isEnabled());
		Method compute = WRExplorerFindUnusedFilesAction.class.getDeclaredMethod("computeUnusedFiles", IProject.class);
		compute.setAccessible(true);
		// Set equality with a singleton fails on any extra entry, so Main and Helper must both
		// count as used.
		assertEquals(Collections.singleton(orphan), (Set<?>) compute.invoke(action, project));
	}

	/** A model attribute with an empty value ends at its closing quote and the search goes on. */
	@Test
	public void anEmptyAttributeValueDoesNotStopTheSearch() throws Exception {
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.WebNature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		create("WebContent/WEB-INF/groovy/Main.groovy", "return 1");
		IFile orphan = create("WebContent/WEB-INF/groovy/Orphan.groovy", "def y = 2");
		// The second operation's script value is empty; Main stays used through the first
		// operation, and Orphan must still be found.
		create("Model/WebModel/sv1/Properties.wr", "<Operation id='op1' script=\"WEB-INF/groovy/Main.groovy\"/>\n"
				+ "<Operation id='op2' script=\"\"/>");

		WRExplorerFindUnusedFilesAction action = new WRExplorerFindUnusedFilesAction(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().showView(IPageLayout.ID_PROBLEM_VIEW).getSite());
		Method compute = WRExplorerFindUnusedFilesAction.class.getDeclaredMethod("computeUnusedFiles", IProject.class);
		compute.setAccessible(true);
		assertEquals(Collections.singleton(orphan), (Set<?>) compute.invoke(action, project));
	}

	/**
	 * Each pass of the outer loop climbs to the topmost missing ancestor and creates it. For
	 * Model/WebModel/sv1 it creates Model, then WebModel, then sv1. The cast holds because the
	 * project already exists, so a missing ancestor is always a folder.
	 */
	private IFile create(String path, String content) throws Exception {
		IFile file = project.getFile(path);
		for (IResource parent = file.getParent(); !parent.exists(); parent = file.getParent()) {
			IResource missing = parent;
			while (!missing.getParent().exists()) {
				missing = missing.getParent();
			}
			((IFolder) missing).create(true, true, null);
		}
		// The content is encoded as UTF-8 bytes, and true forces the create even if the file
		// system is out of sync.
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}
}
