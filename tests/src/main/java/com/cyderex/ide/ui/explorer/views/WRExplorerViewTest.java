package com.cyderex.ide.ui.explorer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.core.CoreTests;
import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.wizards.WebProjectWizard;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 016-40 and 016-04: the CydeRex Explorer shows a web project of the workspace (the web edition of the
 * tests offers web modeling) under its name, and the files added to it as they are made; it opens its Model.wr
 * in the Web Project editor on Enter or double-click, or with Open from its context menu.
 */
public class WRExplorerViewTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("explorerweb");

	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	/** As the IDE's workbench advisor does: the workspace root lists its projects through these adapters. */
	@Before
	public void registerIdeAdapters() {
		IDE.registerAdapters();
	}

	@After
	public void deleteProject() throws Exception {
		page.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		CoreTests.acceptLicence(false);
	}

	private static void flush() {
		while (Display.getCurrent().readAndDispatch()) {
			// the explorer refreshes itself asynchronously
		}
	}

	/** The explorer (it follows the workspace without being refreshed). */
	private WRExplorerView showView() throws Exception {
		return (WRExplorerView) page.showView(IWRUIConstants.ID_WR_EXPLORER_VIEW);
	}

	@Test
	public void showsAWebProjectUnderItsNameAndFollowsItsFiles() throws Exception {
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.WebNature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		project.getFile("A.wr").create(new ByteArrayInputStream(new byte[0]), true, null);
		WRExplorerView view = showView();
		flush();

		ITreeContentProvider content = view.getContentProvider();
		assertTrue(contains(content, content.getElements(view.getViewer().getInput()), 3));
		view.getViewer().expandToLevel(3);
		TreeItem item = (TreeItem) view.getViewer().testFindItem(project);
		assertNotNull(item);
		assertTrue(item.getText(), item.getText().startsWith(project.getName()));

		// a file added to the project shown (without refreshing the view)
		IFile added = project.getFile("B.wr");
		added.create(new ByteArrayInputStream(new byte[0]), true, null);
		flush();
		view.getViewer().expandToLevel(3);
		assertNotNull(view.getViewer().testFindItem(added));
	}

	@Test
	public void opensTheModel() throws Exception {
		CoreTests.acceptLicence(true);
		WRExplorerView view = showView();
		WebProjectWizard.createProject(project, null, null, new NullProgressMonitor());
		flush();
		IFile model = project.getFile("Model.wr");
		view.getViewer().expandToLevel(3);
		view.selectReveal(model);

		Menu menu = view.getViewer().getControl().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		List<String> items = new ArrayList<String>();
		for (MenuItem item : menu.getItems()) {
			items.add(item.getText().replace("&", "").split("\t")[0]);
		}
		menu.notifyListeners(SWT.Hide, new Event());
		assertTrue(items.toString(), items.contains("Open"));

		// Enter or double-click on the selected file
		view.getViewer().getControl().notifyListeners(SWT.DefaultSelection, new Event());
		flush();
		IEditorPart editor = page.getActiveEditor();
		assertNotNull(editor);
		assertEquals("com.cyderex.ide.ui.editors.WebProjectEditor", editor.getSite().getId());
		assertEquals(model, editor.getEditorInput().getAdapter(IFile.class));
	}

	private boolean contains(ITreeContentProvider content, Object[] elements, int depth) {
		for (Object element : elements) {
			if (project.equals(element)
					|| element instanceof IAdaptable && project.equals(((IAdaptable) element).getAdapter(IProject.class))) {
				return true;
			}
			if (depth > 1 && contains(content, content.getChildren(element), depth - 1)) {
				return true;
			}
		}
		return false;
	}
}
