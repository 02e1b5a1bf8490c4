/*
 * Checks that running the workbench close-project command, with a web-nature project selected in
 * the Explorer view, closes the project without deleting it. The test creates the project, then
 * shows and activates the view and selects the project in its viewer. It executes the command
 * through the view site's handler service and polls until the project is closed.
 */
package com.cyderex.ide.ui.explorer.actions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.ide.ui.IWRUIConstants;
import com.cyderex.ide.ui.explorer.views.WRExplorerView;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Project > Close Project with a web project selected in the CydeRex Explorer closes it
 * (the Explorer's handler of the workbench command).
 */
public class CloseProjectHandlerTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("closeme");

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
	public void closesTheSelectedProject() throws Exception {
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.WebNature" });
		// AVOID_NATURE_CONFIG only records the nature id, without running the nature's configure
		// step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		WRExplorerView view = (WRExplorerView) page.showView(IWRUIConstants.ID_WR_EXPLORER_VIEW);
		page.activate(view);
		// Refreshed so the viewer holds the newly created project before it is selected.
		view.getViewer().refresh();
		view.getViewer().setSelection(new StructuredSelection(project), true);
		// Guards that the project is really shown; an empty selection would leave the command
		// nothing to close.
		assertFalse(view.getViewer().getSelection().isEmpty());

		view.getSite().getService(IHandlerService.class).executeCommand("org.eclipse.ui.project.closeProject", null);
		Display display = Display.getCurrent();
		// Polls at most 100 times, 100 ms apart (about 10 seconds), dispatching UI events each
		// round, because the close may finish after executeCommand returns.
		for (int i = 0; i < 100 && project.isOpen(); i++) {
			while (display.readAndDispatch()) {
			}
			Thread.sleep(100);
		}
		assertFalse(project.isOpen());
		// Closing keeps the project in the workspace, so it must still exist.
		assertTrue(project.exists());
	}
}
