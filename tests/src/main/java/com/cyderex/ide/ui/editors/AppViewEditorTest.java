/*
 * Opens a mobile project made by the wizard in the web project editor, checks that its App View
 * page is an AppViewEditor, then adds a screen through the editor's command stack and undoes it.
 * Setup puts an accepted licence configuration into Engine's static field before the wizard runs.
 * Teardown closes the editors, unregisters the model and deletes the project before clearing that
 * field.
 */
package com.cyderex.ide.ui.editors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.AddScreenCommand;
import com.cyderex.ide.ui.wizards.MobileProjectWizard;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A mobile project made by the New Mobile Project wizard opens its Model.wr in the Web Project
 * editor (behind the licence check) with an App View page, and a screen added there shows in its viewer.
 */
public class AppViewEditorTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("mobileapp");

	private IWorkbenchPage workbenchPage;

	/**
	 * Writes Engine's private static field directly; passing null in teardown leaves no
	 * configuration behind for other tests.
	 */
	private static void setConfiguration(Configuration configuration) throws Exception {
		Field current = Engine.class.getDeclaredField("currentConfiguration");
		current.setAccessible(true);
		current.set(null, configuration);
	}

	@Before
	public void createProject() throws Exception {
		// the state an accepted licence leaves (the editor opens only behind the licence check)
		Constructor<Configuration> accepted = Configuration.class.getDeclaredConstructor(CredentialsInfo.class, Date.class,
				Configuration.BombRTMode.class, boolean.class);
		// The constructor is not public, so reflection opens it to build the configuration a
		// licence acceptance would leave.
		accepted.setAccessible(true);
		setConfiguration(accepted.newInstance(new CredentialsInfo("test", "", ""), null, Configuration.BombRTMode.DAYS_90, false));
		MobileProjectWizard.createProject(project, null, null, new NullProgressMonitor());
		workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@After
	public void deleteProject() throws Exception {
		// Editors close without saving before the cached model is unregistered and the project
		// deleted, so no open editor still holds Model.wr.
		workbenchPage.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		setConfiguration(null);
	}

	private static void flush() {
		Display display = Display.getCurrent();
		// readAndDispatch returns false once the queue is empty; Display.getCurrent is only
		// non-null on the UI thread, which these tests run on.
		while (display.readAndDispatch()) {
			// process the pending UI events
		}
	}

	@Test
	public void appViewPageShowsANewScreen() throws Exception {
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, project.getFile("Model.wr"),
				"com.cyderex.ide.ui.editors.WebProjectEditor");
		flush();
		IMFElement appView = ((IWebProject) editor.getInputModel()).getAppView();
		assertNotNull("the wizard's model has the app view", appView);
		MFGraphEditor appViewPage = editor.getEditor(appView);
		assertTrue(appViewPage instanceof AppViewEditor);
		editor.setActiveEditor(appViewPage);
		flush();

		// Run through the editor's command stack rather than directly, so that the undo at the end
		// can reverse it.
		AddScreenCommand command = new AddScreenCommand("webml");
		command.setSelection(Collections.singletonList(appView));
		command.setLocation(new Point(40, 40));
		assertTrue(command.canExecute());
		editor.getCommandStack().execute(command);
		flush();
		IMFElement screen = appView.selectSingleElement("Screen");
		assertTrue(screen instanceof IScreen);
		// The edit part registry maps model elements to their edit parts, so a non-null entry
		// means the viewer draws the new screen.
		assertNotNull(appViewPage.getGraphicalViewer().getEditPartRegistry().get(screen));

		editor.getCommandStack().undo();
		flush();
		assertFalse(appView.getChildren().contains(screen));
	}
}
