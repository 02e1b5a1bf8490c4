package com.cyderex.ide.ui.explorer.views;

import static org.junit.Assert.assertTrue;

import com.cyderex.ide.ui.IWRUIConstants;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 016-40: the CydeRex Explorer shows a web project of the workspace (the web edition of the
 * tests offers web modeling).
 */
public class WRExplorerViewTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("explorerweb");

	/** As the IDE's workbench advisor does: the workspace root lists its projects through these adapters. */
	@Before
	public void registerIdeAdapters() {
		IDE.registerAdapters();
	}

	@After
	public void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	@Test
	public void showsAWebProject() throws Exception {
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.WebNature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		WRExplorerView view = (WRExplorerView) page.showView(IWRUIConstants.ID_WR_EXPLORER_VIEW);

		view.getViewer().refresh();
		ITreeContentProvider content = view.getContentProvider();
		assertTrue(contains(content, content.getElements(view.getViewer().getInput()), 3));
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
