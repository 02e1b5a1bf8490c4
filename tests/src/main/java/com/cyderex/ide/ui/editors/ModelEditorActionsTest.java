/*
 * Drives the Web Project editor through its GEF commands and actions inside a running workbench,
 * and checks the model and viewer state each action leaves. Before each test, openProject installs
 * an engine configuration by reflection, creates the project and opens its Model.wr in the
 * multi-page editor. After each test, deleteProject closes the editors, unregisters the model,
 * deletes the project and clears the configuration, so no test sees another's model. The helper
 * run executes a command and returns the one child it added, page activates a graph page by type,
 * and part finds the edit part drawing an element. Modal dialogs are answered by timer runnables
 * that poll the display's shells, because action.run blocks until they close.
 */
package com.cyderex.ide.ui.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.DeleteCommand;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.views.DocumentationPanel;
import com.cyderex.commons.mf.ui.views.DocumentationView;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.debug.core.model.WebBreakpoint;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.store.core.model.IfmlNature;
import com.cyderex.ide.store.ui.wizards.InstallStoreItemWizard;
import com.cyderex.ide.ui.actions.GoToSourceAction;
import com.cyderex.ide.ui.actions.GoToTargetAction;
import com.cyderex.ide.ui.actions.GotoLoginPageAction;
import com.cyderex.ide.ui.actions.InstallUnitFromStoreAction;
import com.cyderex.ide.ui.actions.ToggleBreakpointAction;
import com.cyderex.ide.ui.commands.AddDomainClassCommand;
import com.cyderex.ide.ui.commands.AddGeneralizationCommand;
import com.cyderex.ide.ui.commands.AddPageCommand;
import com.cyderex.ide.ui.commands.AddWebViewCommand;
import com.cyderex.ide.ui.editors.WebViewEditor;
import com.cyderex.ide.ui.wizards.WebProjectWizard;
import com.cyderex.rtx.debug.LocationType;
import com.cyderex.stubs.store.StoreServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * Actions of the Web Project editor on a wizard-made web project, opened
 * behind the licence check: go to the source and target of a connection, the Documentation view's
 * comment of the selected element, toggling a model breakpoint on a page, and the palette's
 * "CydeRex Add-ons" entry that opens the store's install wizard for the project's kind.
 */
public class ModelEditorActionsTest {

	/**
	 * Workspace handle for the project that openProject creates and deleteProject deletes; the
	 * handle exists before the project itself does.
	 */
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("actions");

	/**
	 * Active page of the workbench window; the tests use it to open, activate and close the editor
	 * and to show and hide views.
	 */
	private IWorkbenchPage workbenchPage;

	/**
	 * The multi-page editor on Model.wr; its command stack receives the model changes the tests
	 * make, which is what lets Undo revert them.
	 */
	private MFMultiEditor editor;

	/**
	 * Writes the static field currentConfiguration of Engine by reflection; passing null gives
	 * back the cleared state that deleteProject leaves.
	 */
	private static void setConfiguration(Configuration configuration) throws Exception {
		Field current = Engine.class.getDeclaredField("currentConfiguration");
		current.setAccessible(true);
		current.set(null, configuration);
	}

	/**
	 * Builds the fixture in the order each step needs: the configuration first, then the project
	 * holding Model.wr, then the editor on that file, and finally the queued UI events, so the
	 * editor's pages are in place before a test uses them.
	 */
	@Before
	public void openProject() throws Exception {
		// the state an accepted licence leaves (the editor opens only behind the licence check)
		Constructor<Configuration> accepted = Configuration.class.getDeclaredConstructor(CredentialsInfo.class, Date.class,
				Configuration.BombRTMode.class, boolean.class);
		// setAccessible lets newInstance call the declared constructor whatever its access
		// modifier.
		accepted.setAccessible(true);
		setConfiguration(accepted.newInstance(new CredentialsInfo("test", "", ""), null, Configuration.BombRTMode.DAYS_90, false));
		// Creates the project together with the Model.wr file that the editor is opened on next.
		WebProjectWizard.createProject(project, null, null, new NullProgressMonitor());
		workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// The editor is opened by its id and cast to MFMultiEditor; the rest of the class relies
		// on that id giving the multi-page editor.
		editor = (MFMultiEditor) IDE.openEditor(workbenchPage, project.getFile("Model.wr"), "com.cyderex.ide.ui.editors.WebProjectEditor");
		flush();
	}

	@After
	public void deleteProject() throws Exception {
		// closeAllEditors(false) discards changes without a save prompt, so a dirty model cannot
		// block teardown; the model is unregistered before its project is deleted, and the
		// configuration is cleared last.
		workbenchPage.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		setConfiguration(null);
	}

	/**
	 * Dispatches the UI events already queued and returns as soon as readAndDispatch reports none
	 * left. It never sleeps, and it must run on the UI thread, because Display.getCurrent is null
	 * on other threads.
	 */
	private static void flush() {
		Display display = Display.getCurrent();
		while (display.readAndDispatch()) {
			// process the pending UI events
		}
	}

	/** Runs the command on the editor's command stack; the child it added to the parent. */
	private IMFElement run(Command command, IMFElement parent) {
		// Copies the children before the command runs, so the new child can be found afterwards as
		// the difference between the two lists.
		List<IMFElement> before = new ArrayList<IMFElement>(parent.getChildren());
		// Selection commands need the parent selected and a drop point. x grows by 200 for each
		// existing child: with two children already present, the new one lands at (440, 40), so
		// shapes do not overlap.
		if (command instanceof SelectionCommand) {
			((SelectionCommand) command).setSelection(Collections.singletonList(parent));
			((SelectionCommand) command).setLocation(new Point(40 + 200 * before.size(), 40));
		}
		// If the command cannot execute on this parent, the failure message names the command's
		// class.
		assertTrue(command.getClass().getSimpleName(), command.canExecute());
		editor.getCommandStack().execute(command);
		flush();
		List<IMFElement> added = new ArrayList<IMFElement>(parent.getChildren());
		added.removeAll(before);
		// Exactly one new child must appear; a command that adds none or several fails here
		// instead of returning an arbitrary element.
		assertEquals(1, added.size());
		return added.get(0);
	}

	/**
	 * Makes the first page of the given type the active one and flushes events so its viewer is
	 * ready; if no page matches, an AssertionError names the type.
	 */
	private MFGraphEditor page(Class<? extends MFGraphEditor> type) {
		for (MFGraphEditor page : editor.getGraphEditorList()) {
			if (type.isInstance(page)) {
				editor.setActiveEditor(page);
				flush();
				return page;
			}
		}
		throw new AssertionError("no page " + type.getSimpleName());
	}

	/**
	 * Looks the element up in the viewer's edit part registry, which maps model objects to their
	 * edit parts; a null result means the element is not drawn on this page.
	 */
	private static EditPart part(MFGraphEditor page, IMFElement element) {
		EditPart part = (EditPart) page.getGraphicalViewer().getEditPartRegistry().get(element);
		assertNotNull("shown: " + element, part);
		return part;
	}

	/**
	 * Adds two classes and a generalization from the first to the second, then checks that Go to
	 * Target selects the second class and Go to Source selects the first.
	 */
	@Test
	public void goesToTheSourceAndTargetOfAGeneralization() throws Exception {
		MFGraphEditor domainPage = page(DomainModelEditor.class);
		IMFElement domainModel = domainPage.getGraphEditorInputElement();
		IMFElement customer = run(new AddDomainClassCommand("webml"), domainModel);
		IMFElement person = run(new AddDomainClassCommand("webml"), domainModel);
		AddGeneralizationCommand generalize = new AddGeneralizationCommand("webml");
		// The connection command takes the edit parts of its two ends, so both classes must
		// already be drawn on the domain page.
		generalize.setSource((org.eclipse.gef.GraphicalEditPart) part(domainPage, customer));
		generalize.setTarget((org.eclipse.gef.GraphicalEditPart) part(domainPage, person));
		assertTrue(generalize.canStart() && generalize.canExecute());
		editor.getCommandStack().execute(generalize);
		flush();
		// The generalization is read back from the source class, customer, which must now hold it.
		IMFElement generalization = ((IDomainClass) customer).getGeneralization();
		assertNotNull(generalization);

		GraphicalViewer viewer = domainPage.getGraphicalViewer();
		// One selection, holding the generalization's edit part, is handed to both actions; after
		// each run, the viewer's first selected part must show the end that action goes to.
		StructuredSelection selected = new StructuredSelection(part(domainPage, generalization));
		GoToTargetAction toTarget = new GoToTargetAction(domainPage);
		toTarget.setSelection(selected);
		assertTrue(toTarget.isEnabled());
		toTarget.run();
		assertEquals(person, ((EditPart) viewer.getSelectedEditParts().get(0)).getModel());
		GoToSourceAction toSource = new GoToSourceAction(domainPage);
		toSource.setSelection(selected);
		assertTrue(toSource.isEnabled());
		toSource.run();
		assertEquals(customer, ((EditPart) viewer.getSelectedEditParts().get(0)).getModel());

		// a class is no connection: nothing to go to
		toTarget.setSelection(new StructuredSelection(part(domainPage, person)));
		assertFalse(toTarget.isEnabled());
	}

	/** Classes deleted together, selected from the last, come back in their order on Undo. */
	@Test
	public void undoOfADeletionRestoresTheOrder() throws Exception {
		// Three classes are added so that the one left out of the deletion stays in place around
		// the restored ones.
		IMFElement domainModel = page(DomainModelEditor.class).getGraphEditorInputElement();
		IMFElement first = run(new AddDomainClassCommand("webml"), domainModel);
		IMFElement second = run(new AddDomainClassCommand("webml"), domainModel);
		run(new AddDomainClassCommand("webml"), domainModel);
		// The children's order before the deletion, which Undo must give back exactly.
		List<IMFElement> order = new ArrayList<IMFElement>(domainModel.getChildren());
		// The deletion lists second before first, the reverse of their model order, so the
		// assertion checks positions and not only membership.
		editor.getCommandStack().execute(new DeleteCommand(Arrays.asList(second, first)));
		editor.getCommandStack().undo();
		assertEquals(order, domainModel.getChildren());
	}

	/** "Go to Login Page" from a page of a web view goes to the login page the view names. */
	@Test
	public void goesToTheLoginPageOfTheViewFromAPageOfIt() throws Exception {
		// The editor's input model is cast to IWebProject to reach its web model, where the new
		// web view is added.
		IWebProject root = (IWebProject) editor.getInputModel();
		IMFElement webView = run(new AddWebViewCommand(root.getWebModel(), Collections.<String, Object> singletonMap("name", "Web"),
				editor), root.getWebModel());
		// Each web view has its own page in the multi-page editor, looked up by the view element;
		// the page is activated so the pages added next are drawn in its viewer.
		WebViewEditor webViewPage = (WebViewEditor) editor.getEditor(webView);
		editor.setActiveEditor(webViewPage);
		flush();
		IMFElement login = run(new AddPageCommand("webml"), webView);
		IMFElement home = run(new AddPageCommand("webml"), webView);
		((MFElement) webView).getDOMElement().addAttribute("login", login.valueOf("@id"));

		// The login attribute written just above names the login page by its id on the view's DOM
		// element; the action is expected to resolve it without showing any message.
		final Display display = Display.getCurrent();
		// Titles of any message dialogs that open during the run; the test requires this list to
		// stay empty.
		final List<String> missing = new ArrayList<String>();
		// a "Missing Login Screen" message is noted and closed
		Runnable closeMessages = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof MessageDialog) {
						missing.add(shell.getText());
						((MessageDialog) shell.getData()).close();
					}
				}
				// Re-arms itself every 300 ms, so a dialog opened at any moment during action.run
				// is caught.
				display.timerExec(300, this);
			}
		};
		GotoLoginPageAction action = new GotoLoginPageAction(webViewPage);
		action.setSelection(new StructuredSelection(part(webViewPage, home)));
		assertTrue(action.isEnabled());
		// The timer is armed before run because a modal dialog would block run until it is closed;
		// flush then handles the events that run leaves queued.
		try {
			display.timerExec(300, closeMessages);
			action.run();
			flush();
		} finally {
			// A negative delay cancels the pending timer, so the runnable does not keep firing
			// during later tests.
			display.timerExec(-1, closeMessages);
		}
		assertEquals(Collections.emptyList(), missing);
		// Success means the login page has become the selection in the view page's viewer.
		assertEquals(login, ((EditPart) webViewPage.getGraphicalViewer().getSelectedEditParts().get(0)).getModel());
	}

	/**
	 * Checks that the Documentation view writes a typed comment into the selected class as an
	 * undoable change, follows Undo, writes only once when the editor is activated before the
	 * focus-out, and stops being editable once the editor closes.
	 */
	@Test
	public void documentationViewKeepsTheCommentOfTheSelectedElement() throws Exception {
		MFGraphEditor domainPage = page(DomainModelEditor.class);
		IMFElement domainModel = domainPage.getGraphEditorInputElement();
		IMFElement customer = run(new AddDomainClassCommand("webml"), domainModel);
		// The view is opened by id and hidden in the finally block, so it does not carry over into
		// other tests.
		DocumentationView view = (DocumentationView) workbenchPage.showView("com.cyderex.commons.mf.ui.views.DocumentationView");
		try {
			// the controller the web project's perspective contributor hands to the view
			assertEquals("WebMLDocumentationViewController", view.getController().getClass().getSimpleName());
			// The panels list and each panel's text field are private; reflection reaches the
			// first panel's Text widget, where a user would type.
			Field panels = DocumentationView.class.getDeclaredField("panels");
			panels.setAccessible(true);
			DocumentationPanel panel = ((List<DocumentationPanel>) panels.get(view)).get(0);
			// the class selected in the diagram, as a click selects it
			workbenchPage.activate(editor);
			// Selecting through the viewer while the editor is active is what sends the selection
			// to the view.
			domainPage.getGraphicalViewer().select(part(domainPage, customer));
			flush();
			Field textField = DocumentationPanel.class.getDeclaredField("text");
			textField.setAccessible(true);
			Text text = (Text) textField.get(panel);
			assertTrue(text.getEditable());
			// Setting the text alone writes nothing; the FocusOut event that follows is what
			// stores it in the model.
			text.setText("Who buys in the shop");
			text.notifyListeners(SWT.FocusOut, new org.eclipse.swt.widgets.Event());
			// The XPath comes from the comment provider for the model's root element, so the
			// assertion reads the comment where the provider keeps it.
			String commentPath = WebMLCommentProvider.INSTANCE.getDocumentationCommentXPath(customer.getRootElement());
			assertEquals("Who buys in the shop", customer.valueOf(commentPath));
			// A dirty editor shows that the write went through the editor's command stack.
			assertTrue("an undoable edit of the model", editor.isDirty());
			// the view shows the undone comment at once, so leaving its text writes nothing back
			editor.getCommandStack().undo();
			assertEquals("", text.getText());
			text.notifyListeners(SWT.FocusOut, new org.eclipse.swt.widgets.Event());
			assertEquals("the Undo stays", "", customer.valueOf(commentPath));
			// typed, then the editor's tab clicked: the editor is activated, its selection sent, before the focus-out
			workbenchPage.activate(view);
			text.setText("Who orders books");
			// Activates the editor's part through the e4 part service, as a click on its tab does;
			// the typed text must already be in the model after this activation, before any
			// focus-out.
			editor.getSite().getService(EPartService.class).activate(editor.getSite().getService(MPart.class), false);
			flush();
			assertEquals("the typed comment", "Who orders books", customer.valueOf(commentPath));
			// This focus-out finds the text already stored and must add no second command, so a
			// single Undo clears the comment.
			text.notifyListeners(SWT.FocusOut, new org.eclipse.swt.widgets.Event());
			editor.getCommandStack().undo();
			assertEquals("one Undo", "", customer.valueOf(commentPath));
			// once the model's editor is closed, the view offers nothing to write into it
			workbenchPage.closeEditor(editor, false);
			flush();
			assertFalse("the closed model's comment is editable", text.getEditable());
		} finally {
			workbenchPage.hideView(view);
		}
	}

	/**
	 * Uses a second project with its nature set directly and its model written as literal XML
	 * holding one site view with page page1; the editor's active page serves only as the part the
	 * actions are built on.
	 */
	@Test
	public void breakpointOfAPageIsAddedAndRemoved() throws Exception {
		// model breakpoints are for the kinds of web project the debugger runs (WebDebugConstants): a legacy web project
		IProject debugged = ResourcesPlugin.getWorkspace().getRoot().getProject("debugged");
		debugged.create(null);
		debugged.open(null);
		IProjectDescription description = debugged.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		// AVOID_NATURE_CONFIG records the nature id without running the nature's configure step.
		debugged.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		IFile file = debugged.getFile("Model.wr");
		String xml = "<WebProject id='prj'><DomainModel id='dm'/><WebModel id='wm'><SiteView id='sv1' name='Public'>"
				+ "<Page id='page1' name='Home'/></SiteView></WebModel></WebProject>";
		file.create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, null);
		try {
			// Loads or creates the model of that file as webml and finds the page by its id; the
			// actions are given the element itself, not an edit part.
			IMFElement page = MFPlugin.getModelOrCreate(file, "webml").getElementById("page1");
			StructuredSelection selected = new StructuredSelection(page);
			// The first step group of the PAGE location type; the breakpoint must carry the same
			// group name.
			String group = LocationType.PAGE.getStepGroups().get(0).name();
			MFGraphEditor part = editor.getActiveGraphEditor();
			// Built with false, false, this toggle is expected to add a breakpoint for the
			// selected page.
			ToggleBreakpointAction add = new ToggleBreakpointAction(part, false, false, LocationType.PAGE.name(), group);
			add.setSelection(selected);
			assertTrue(add.isEnabled());
			add.run();
			// Breakpoints are read from the debug breakpoint manager under the model id
			// web.debugModel. Exactly one must exist, tied to the file, with the page's XPath as
			// its location and the chosen group.
			IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("web.debugModel");
			assertEquals(1, breakpoints.length);
			WebBreakpoint breakpoint = (WebBreakpoint) breakpoints[0];
			assertEquals(file, breakpoint.getModelFile());
			assertEquals(page.getXPath(), breakpoint.getLocation());
			assertEquals(group, breakpoint.getGroup().name());

			// Built with true, true, the same toggle on the same selection must leave no
			// breakpoint of that model.
			ToggleBreakpointAction remove = new ToggleBreakpointAction(part, true, true, LocationType.PAGE.name(), group);
			remove.setSelection(selected);
			remove.run();
			assertEquals(0, DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("web.debugModel").length);
		} finally {
			// As in deleteProject, the model is unregistered before its project is deleted.
			MFPlugin.getDefault().unregisterModel(file);
			debugged.delete(true, true, null);
		}
	}

	/**
	 * Add SMTP Server of the project page (what the Outline's Service/Data Providers menu offers)
	 * opens its wizard on the editor's project, and its Finish adds the server that the saved file keeps.
	 */
	@Test
	public void projectPageAddsAnSmtpServer() throws Exception {
		// The action is taken from the project page's action registry by its id; it is enabled
		// only once it is given the project's service data providers element as its selection.
		MFGraphEditor projectPage = page(ProjectFormEditor.class);
		LazySelectionAction add = (LazySelectionAction) projectPage.getActionRegistry()
				.getAction("com.cyderex.ide.ui.actions.AddSMTPServerAction");
		add.setSelection(new StructuredSelection(((IWebProject) editor.getInputModel()).getServiceDataProviders()));
		assertTrue(add.isEnabled());
		final Display display = Display.getCurrent();
		// the wizard is modal: the host typed beside its label, then Finish
		Runnable user = new Runnable() {
			@Override
			public void run() {
				// The timer is re-armed first, so polling continues even if the handling below
				// throws.
				display.timerExec(300, this);
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof WizardDialog) {
						List<Control> controls = new ArrayList<Control>();
						controls(shell, controls);
						// The controls are walked in collection order: the control right after the
						// "Host:" label is taken as its Text field, and the Finish button gets a
						// Selection event, as a click would send.
						for (int i = 0; i < controls.size(); i++) {
							if (controls.get(i) instanceof Label && "Host:".equals(((Label) controls.get(i)).getText())) {
								((Text) controls.get(i + 1)).setText("mail.example.org");
							} else if (controls.get(i) instanceof Button
									&& IDialogConstants.FINISH_LABEL.equals(((Button) controls.get(i)).getText())) {
								controls.get(i).notifyListeners(SWT.Selection, new Event());
							}
						}
					}
				}
			}
		};
		display.timerExec(300, user);
		try {
			// run blocks while the modal wizard is open; the timer fills it in and finishes it,
			// and the finally block then cancels the timer.
			add.run();
		} finally {
			display.timerExec(-1, user);
		}
		// Saving writes the model to disk; the file, read through its local path, must contain an
		// SMTPServer element whose url attribute holds the typed host.
		editor.doSave(new NullProgressMonitor());
		String saved = new String(Files.readAllBytes(project.getFile("Model.wr").getLocation().toFile().toPath()), StandardCharsets.UTF_8);
		// (?s) lets .* match across the line breaks of the saved XML.
		assertTrue(saved, saved.matches("(?s).*<SMTPServer[^>]*url=\"mail.example.org\".*"));
	}

	/**
	 * Collects every descendant control depth-first, each parent before its own children, and
	 * siblings in the order getChildren returns them.
	 */
	private static void controls(Composite parent, List<Control> all) {
		for (Control control : parent.getChildren()) {
			all.add(control);
			if (control instanceof Composite) {
				controls((Composite) control, all);
			}
		}
	}

	@Test
	public void addOnsEntryOpensTheStoreWizardForWebComponents() throws Exception {
		// Starts the stub store server on port 0, so the system picks a free port, and publishes
		// its base address as wr.storeAddress.
		StoreServer server = StoreServer.start(0);
		System.setProperty("wr.storeAddress", server.getBaseAddress());
		Bundle storeCore = Platform.getBundle("com.cyderex.ide.store.core");
		// The store core bundle is stopped and started again, so its start runs with the property
		// now set.
		storeCore.stop();
		storeCore.start();
		final Display display = Display.getCurrent();
		// A one-element array lets the anonymous runnable pass the wizard it saw back to the test.
		final Object[] wizard = new Object[1];
		// the wizard is modal: its dialog is noted and closed
		Runnable closeDialogs = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof WizardDialog) {
						WizardDialog dialog = (WizardDialog) shell.getData();
						// The wizard is read from the dialog's current page; a dialog without a
						// page records null, which then fails the instanceof check at the end.
						wizard[0] = dialog.getCurrentPage() == null ? null : dialog.getCurrentPage().getWizard();
						dialog.close();
					}
				}
				display.timerExec(300, this);
			}
		};
		try {
			InstallUnitFromStoreAction action = new InstallUnitFromStoreAction(page(DomainModelEditor.class));
			assertTrue("enabled with a store", action.isEnabled());
			display.timerExec(300, closeDialogs);
			action.run();
		} finally {
			display.timerExec(-1, closeDialogs);
			// The server is stopped in the same finally block, whether or not the action threw.
			server.stop();
		}
		assertTrue(wizard[0] instanceof InstallStoreItemWizard);
		// resType is private; reflection reads the resource type the wizard was opened for, which
		// must equal the web kind's component resource type.
		Field resourceType = InstallStoreItemWizard.class.getDeclaredField("resType");
		resourceType.setAccessible(true);
		assertEquals(IfmlNature.WEB.getComponentResourceType(), resourceType.get(wizard[0]));
	}
}
