package com.cyderex.ide.ui.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.commands.AddActionDefinitionCommand;
import com.cyderex.ide.ui.commands.AddAreaCommand;
import com.cyderex.ide.ui.commands.AddDomainClassCommand;
import com.cyderex.ide.ui.commands.AddPageCommand;
import com.cyderex.ide.ui.commands.AddServiceViewCommand;
import com.cyderex.ide.ui.commands.AddSiteViewCommand;
import com.cyderex.ide.ui.commands.AddWebViewCommand;
import com.cyderex.ide.ui.commands.WebMLSurroundCommand;
import com.cyderex.ide.ui.wizards.WebProjectWizard;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 016-04/05, 016-06, 016-09, 016-10, 016-12, 016-13, 016-15: a web project made by the New Web Project wizard opens its
 * Model.wr in the Web Project editor (behind the licence check), edits made on its diagram pages
 * show in their graphical viewers, and a saved model opens again with a page per view.
 */
public class WebProjectEditorTest {

	private static final String EDITOR_ID = "com.cyderex.ide.ui.editors.WebProjectEditor";

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");

	private IWorkbenchPage workbenchPage;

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
		accepted.setAccessible(true);
		setConfiguration(accepted.newInstance(new CredentialsInfo("test", "", ""), null, Configuration.BombRTMode.DAYS_90, false));
		WebProjectWizard.createProject(project, null, null, new NullProgressMonitor());
		workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@After
	public void deleteProject() throws Exception {
		workbenchPage.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		setConfiguration(null);
	}

	private static void flush() {
		Display display = Display.getCurrent();
		while (display.readAndDispatch()) {
			// process the pending UI events
		}
	}

	private MFMultiEditor open() throws Exception {
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, project.getFile("Model.wr"), EDITOR_ID);
		flush();
		return editor;
	}

	private static <T extends MFGraphEditor> T page(MFMultiEditor editor, Class<T> type) {
		for (MFGraphEditor page : editor.getGraphEditorList()) {
			if (type.isInstance(page)) {
				return type.cast(page);
			}
		}
		return null;
	}

	/** Runs the command on the editor's command stack; the child it added to the parent. */
	private static IMFElement run(MFMultiEditor editor, Command command, IMFElement parent) {
		List<IMFElement> before = new ArrayList<IMFElement>(parent.getChildren());
		if (command instanceof SelectionCommand) {
			((SelectionCommand) command).setSelection(Collections.singletonList(parent));
			((SelectionCommand) command).setLocation(new Point(40, 40));
		}
		assertTrue(command.getClass().getSimpleName(), command.canExecute());
		editor.getCommandStack().execute(command);
		flush();
		List<IMFElement> added = new ArrayList<IMFElement>(parent.getChildren());
		added.removeAll(before);
		assertEquals(1, added.size());
		return added.get(0);
	}

	private static Map<String, Object> named(String name) {
		return Collections.<String, Object> singletonMap("name", name);
	}

	@Test
	public void modelOpensSavesAndOpensAgainWithItsViews() throws Exception {
		MFMultiEditor editor = open();
		assertTrue(editor instanceof WebProjectEditor);
		IWebProject root = (IWebProject) editor.getInputModel();
		assertTrue(editor.getEditor(0) instanceof ProjectFormEditor);
		assertNotNull(page(editor, DomainModelEditor.class));

		run(editor, new AddSiteViewCommand(root.getWebModel(), named("Public"), editor), root.getWebModel());
		assertTrue(editor.isDirty());
		editor.doSave(new NullProgressMonitor());
		assertFalse(editor.isDirty());
		workbenchPage.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		editor = open();
		SiteViewEditor siteViewPage = page(editor, SiteViewEditor.class);
		assertNotNull("the saved model is read again, with its site view page", siteViewPage);
		assertEquals("Public", siteViewPage.getGraphEditorInputElement().valueOf("@name"));
	}

	@Test
	public void domainModelPageShowsANewClass() throws Exception {
		MFMultiEditor editor = open();
		DomainModelEditor domainPage = page(editor, DomainModelEditor.class);
		editor.setActiveEditor(domainPage);
		flush();
		IMFElement domainModel = domainPage.getGraphEditorInputElement();
		IMFElement newClass = run(editor, new AddDomainClassCommand("webml"), domainModel);
		assertEquals("Class", newClass.getQName().getName());
		assertNotNull(domainPage.getGraphicalViewer().getEditPartRegistry().get(newClass));

		editor.getCommandStack().undo();
		flush();
		assertFalse(domainModel.getChildren().contains(newClass));
		assertNull(domainPage.getGraphicalViewer().getEditPartRegistry().get(newClass));
	}

	@Test
	public void siteViewPageShowsANewPage() throws Exception {
		MFMultiEditor editor = open();
		IWebProject root = (IWebProject) editor.getInputModel();
		IMFElement siteView = run(editor, new AddSiteViewCommand(root.getWebModel(), named("Public"), editor), root.getWebModel());
		SiteViewEditor siteViewPage = (SiteViewEditor) editor.getEditor(siteView);
		assertNotNull("a page for the new site view", siteViewPage);
		editor.setActiveEditor(siteViewPage);
		flush();
		IMFElement page = run(editor, new AddPageCommand("webml"), siteView);
		assertEquals("Page", page.getQName().getName());
		assertNotNull(siteViewPage.getGraphicalViewer().getEditPartRegistry().get(page));
	}

	@Test
	public void serviceViewPageShowsANewServiceView() throws Exception {
		MFMultiEditor editor = open();
		IWebProject root = (IWebProject) editor.getInputModel();
		IMFElement serviceView = run(editor, new AddServiceViewCommand(root.getWebModel(), named("Services"), editor),
				root.getWebModel());
		ServiceViewEditor serviceViewPage = (ServiceViewEditor) editor.getEditor(serviceView);
		assertNotNull("a page for the new service view", serviceViewPage);
		assertEquals(serviceViewPage, editor.getActiveGraphEditor());
		assertEquals(serviceView, serviceViewPage.getGraphicalViewer().getContents().getModel());

		editor.getCommandStack().undo();
		flush();
		assertNull("the page goes with the undone view", page(editor, ServiceViewEditor.class));
	}

	@Test
	public void webViewPageShowsANewArea() throws Exception {
		MFMultiEditor editor = open();
		IWebProject root = (IWebProject) editor.getInputModel();
		IMFElement webView = run(editor, new AddWebViewCommand(root.getWebModel(), named("Web"), editor), root.getWebModel());
		WebViewEditor webViewPage = (WebViewEditor) editor.getEditor(webView);
		assertNotNull("a page for the new web view", webViewPage);
		editor.setActiveEditor(webViewPage);
		flush();
		IMFElement area = run(editor, new AddAreaCommand("webml"), webView);
		assertNotNull(webViewPage.getGraphicalViewer().getEditPartRegistry().get(area));
	}

	@Test
	public void definitionsPageAddsAnActionDefinition() throws Exception {
		MFMultiEditor editor = open();
		IWebProject root = (IWebProject) editor.getInputModel();
		DefinitionsEditor definitionsPage = (DefinitionsEditor) editor.getEditor(root.getActionDefinitionsBag());
		assertNotNull("a page for the action definitions", definitionsPage);
		editor.setActiveEditor(definitionsPage);
		flush();
		AddActionDefinitionCommand command = new AddActionDefinitionCommand("webml");
		command.setSelection(Collections.singletonList(root.getActionDefinitionsBag()));
		// as the page's palette tool hands it its page
		command.setEditor(definitionsPage);
		assertTrue(command.canExecute());
		editor.getCommandStack().execute(command);
		flush();
		assertEquals(1, root.getElementsByQualifiedName(IActionDefinition.QUALIFIED_NAME).size());
		editor.getCommandStack().undo();
		assertEquals(0, root.getElementsByQualifiedName(IActionDefinition.QUALIFIED_NAME).size());
	}

	@Test
	public void siteViewPagesAreSurroundedWithAnArea() throws Exception {
		MFMultiEditor editor = open();
		IWebProject root = (IWebProject) editor.getInputModel();
		IMFElement siteView = run(editor, new AddSiteViewCommand(root.getWebModel(), named("Public"), editor), root.getWebModel());
		SiteViewEditor siteViewPage = (SiteViewEditor) editor.getEditor(siteView);
		editor.setActiveEditor(siteViewPage);
		flush();
		IMFElement first = run(editor, new AddPageCommand("webml"), siteView);
		IMFElement second = run(editor, new AddPageCommand("webml"), siteView);

		editor.getCommandStack().execute(new WebMLSurroundCommand(IArea.class, "Surround with Area", "Area", root,
				new HashSet<String>(), Arrays.asList(first, second), siteView, "webml"));
		flush();
		IMFElement area = first.getParentElement();
		assertTrue(area instanceof IArea);
		assertEquals(siteView, area.getParentElement());
		assertEquals(area, second.getParentElement());
		assertNotNull(siteViewPage.getGraphicalViewer().getEditPartRegistry().get(area));
	}
}
