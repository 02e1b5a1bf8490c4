package com.cyderex.ide.ui.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.patterns.IModelPatternCreator;
import com.cyderex.ide.core.CoreTests;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.actions.ContextualHelpAction;
import com.cyderex.ide.ui.commands.UpdateLinkCouplingCommand;
import com.cyderex.ide.ui.dialogs.CouplingDialog;
import com.cyderex.ide.ui.dialogs.EditFormDialog;
import com.cyderex.ide.ui.jobs.FindProblemsJob;
import com.cyderex.ide.ui.patterns.LoginAndHomeMobileModel;
import com.cyderex.ide.ui.wizards.MobileProjectWizard;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The New Mobile Project wizard with its Login/Home pattern, whose login operation and form are built-in component
 * types, and the Edit Form dialog, from the context menu of a form in a mobile project's editor.
 */
public class MobileProjectEditorTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("phone");

	private IWorkbenchPage workbenchPage;

	@Before
	public void acceptLicence() throws Exception {
		CoreTests.acceptLicence(true);
		workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@After
	public void deleteProject() throws Exception {
		workbenchPage.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		CoreTests.acceptLicence(false);
	}

	private static void flush() {
		while (Display.getCurrent().readAndDispatch()) {
			// process the pending UI events
		}
	}

	@Test
	public void newMobileProjectBuildsTheLoginAndHomePattern() throws Exception {
		MobileProjectWizard.createProject(project, null, new IModelPatternCreator[] { LoginAndHomeMobileModel.INSTANCE },
				new NullProgressMonitor());
		StringBuilder model = new StringBuilder();
		for (java.nio.file.Path file : java.nio.file.Files.walk(project.getLocation().toFile().toPath())
				.filter(path -> path.toString().endsWith(".wr")).toArray(java.nio.file.Path[]::new)) {
			model.append(new String(java.nio.file.Files.readAllBytes(file), StandardCharsets.UTF_8));
		}
		assertTrue("the login operation", model.indexOf("<Login ") >= 0);
		assertTrue("the login form", model.indexOf("<Form ") >= 0);

		// Find Model Problems knows the login form's type (the name of its element), whose definition lets it
		// submit by a navigation flow
		String problems = findModelProblems(project, IWebProject::getAppView);
		assertFalse(problems, problems.contains("unrecognized component type"));
		assertFalse("a form submits by its navigation flows", problems.contains("Only Data Flows are allowed"));
		// the login form's fields are bound to the Login action's input parameters
		assertFalse(problems, problems.contains("not provided by the flow's target"));
		// on the Login action's definition, the Login operation's type allows the success flow in from its input port and
		// the two error flows out
		problems = findModelProblems(project,
				root -> ((IGenericModuleDefinitionReference<?>) root.getAppView().selectSingleElement("Action")).getDefinition());
		assertFalse(problems, problems.contains("The operation Login can not"));
	}

	/**
	 * Find Model Problems from the context menu of a page of the project's editor (the page of the element
	 * given of its model; it checks what the page shows): the problems found.
	 */
	public static String findModelProblems(IProject project, Function<IWebProject, IMFElement> pageElement) throws Exception {
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
				project.getFile("Model.wr"), "com.cyderex.ide.ui.editors.WebProjectEditor");
		flush();
		MFGraphEditor page = editor.getEditor(pageElement.apply((IWebProject) editor.getInputModel()));
		editor.setActiveEditor(page);
		flush();
		java.io.File warnings = project.getFile(".Temp~/Warnings.xml").getLocation().toFile();
		warnings.delete();
		action(contextMenu(page), "Find Model Problems").run();
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
				&& !(warnings.exists() && !findModelProblemsRuns());) {
			flush();
			Thread.sleep(50);
		}
		assertFalse("Find Model Problems still runs after 30 s", findModelProblemsRuns());
		String problems = new String(java.nio.file.Files.readAllBytes(warnings.toPath()), StandardCharsets.UTF_8);
		assertTrue(problems, problems.contains("</Warnings>"));
		return problems;
	}

	/**
	 * Whether a FindProblemsJob, or the job (of no family) it schedules to write its markers in a workspace operation, is
	 * still to run: left running, the latter delays the workspace's change events that the next tests wait for.
	 */
	private static boolean findModelProblemsRuns() {
		return Job.getJobManager().find(FindProblemsJob.class).length > 0 || Arrays.stream(Job.getJobManager().find(null))
				.anyMatch(job -> "CydeRex problems marker updater job".equals(job.getName()));
	}

	/** Shows the element's page in the editor and selects the element there: the page. */
	private static MFGraphEditor select(MFMultiEditor editor, IMFElement element) {
		MFGraphEditor page = editor.getEditor(element);
		editor.setActiveEditor(page);
		flush();
		EditPart part = (EditPart) page.getGraphicalViewer().getEditPartRegistry().get(element);
		assertNotNull("the element is shown", part);
		page.getGraphicalViewer().setSelection(new StructuredSelection(part));
		flush();
		return page;
	}

	private static org.eclipse.gef.ContextMenuProvider contextMenu(MFGraphEditor page) {
		org.eclipse.gef.ContextMenuProvider menu = (org.eclipse.gef.ContextMenuProvider) page.getGraphicalViewer().getContextMenu();
		menu.menuAboutToShow(menu);
		return menu;
	}

	/**
	 * Reference, from the context menu of the login form (a built-in component) and of its submit
	 * event, opens the help topic of the component and of the event type, which the user guide holds.
	 */
	@Test
	public void referenceOpensTheTopicsOfTheLoginFormAndItsEvent() throws Exception {
		MobileProjectWizard.createProject(project, null, new IModelPatternCreator[] { LoginAndHomeMobileModel.INSTANCE },
				new NullProgressMonitor());
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, project.getFile("Model.wr"),
				"com.cyderex.ide.ui.editors.WebProjectEditor");
		flush();
		List<String> topics = new ArrayList<String>();
		Field helpSystem = ContextualHelpAction.class.getDeclaredField("helpSystem");
		helpSystem.setAccessible(true);
		for (String element : new String[] { "//Form", "//Form/Events/OnSubmitEvent" }) {
			IAction reference = action(contextMenu(select(editor, editor.getInputModel().selectSingleElement(element))), "Reference");
			// the topic the help window is asked to show
			helpSystem.set(reference, Proxy.newProxyInstance(IWorkbenchHelpSystem.class.getClassLoader(), new Class<?>[] { IWorkbenchHelpSystem.class },
					(proxy, method, args) -> topics.add(URLDecoder.decode(((String) args[0]).replace("topic=", ""), "UTF-8"))));
			reference.run();
		}
		String guide = "/com.cyderex.ide.ui.doc.user/";
		assertEquals(Arrays.asList(guide + "HTML/Reference/ComponentsReference/com.cyderex.components.mobile.content/Form.html",
				guide + "HTML/Reference/ElementsReference/WebModelElements/OnSubmitEvent.html"), topics);
		for (String topic : topics) {
			assertNotNull(topic, Platform.getBundle("com.cyderex.ide.ui.doc.user").getEntry(topic.substring(guide.length())));
		}
	}

	/**
	 * Parameters Binding... on the login form's flow lists the form's fields as its
	 * sources, so OK keeps the pattern's bindings of Username and Password.
	 */
	@Test
	public void parametersBindingKeepsTheLoginFormsBindings() throws Exception {
		MobileProjectWizard.createProject(project, null, new IModelPatternCreator[] { LoginAndHomeMobileModel.INSTANCE },
				new NullProgressMonitor());
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, project.getFile("Model.wr"),
				"com.cyderex.ide.ui.editors.WebProjectEditor");
		flush();
		IMFElement flow = editor.getInputModel().selectSingleElement("//Form/Events/OnSubmitEvent/NavigationFlow");
		MFGraphEditor appView = select(editor, flow);
		final Display display = Display.getCurrent();
		final List<String> messages = new ArrayList<String>();
		Runnable ok = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof CouplingDialog && !messages.contains(shell.getText())) {
						messages.add(shell.getText());
						press(shell, "OK");
					}
				}
				display.timerExec(200, this);
			}
		};
		display.timerExec(200, ok);
		try {
			action(contextMenu(appView), "Parameters Binding...").run();
		} finally {
			display.timerExec(-1, ok);
		}
		assertEquals(1, messages.size());
		List<String> sources = new ArrayList<String>();
		for (IMFElement binding : flow.selectElements("ParameterBinding")) {
			sources.add(binding.valueOf("@source"));
		}
		assertEquals(Arrays.asList(editor.getInputModel().selectSingleElement("//Form").valueOf("@fieldOrder").split(" ")),
				sources);
	}

	/**
	 * A double-click on the Login action of the app view shows its definition's diagram on the
	 * Action Definitions page, also when that page shows another diagram.
	 */
	@Test
	public void doubleClickOnTheLoginActionShowsItsDefinition() throws Exception {
		MobileProjectWizard.createProject(project, null, new IModelPatternCreator[] { LoginAndHomeMobileModel.INSTANCE },
				new NullProgressMonitor());
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, project.getFile("Model.wr"),
				"com.cyderex.ide.ui.editors.WebProjectEditor");
		flush();
		IWebProject root = (IWebProject) editor.getInputModel();
		IMFElement login = root.getAppView().selectSingleElement("Action");
		IMFElement definition = ((IGenericModuleDefinitionReference<?>) login).getDefinition();
		MFGraphEditor definitions = editor.getEditor(root.getActionDefinitionsBag());
		for (int i = 0; i < 2; i++) {
			MFGraphEditor appView = editor.getEditor(root.getAppView());
			editor.setActiveEditor(appView);
			flush();
			((EditPart) appView.getGraphicalViewer().getEditPartRegistry().get(login)).performRequest(new Request(RequestConstants.REQ_OPEN));
			flush();
			assertSame(definitions, editor.getActiveGraphEditor());
			assertSame(definition, definitions.getGraphEditorInputElement());
		}
	}

	/**
	 * The Parameters Binding... dialog of a navigation flow drawn from the Home screen into the login
	 * form offers the form's fields as the flow's targets.
	 */
	@Test
	public void parametersBindingOfAFlowIntoTheLoginFormOffersItsFields() throws Exception {
		MobileProjectWizard.createProject(project, null, new IModelPatternCreator[] { LoginAndHomeMobileModel.INSTANCE },
				new NullProgressMonitor());
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, project.getFile("Model.wr"),
				"com.cyderex.ide.ui.editors.WebProjectEditor");
		flush();
		IMFElement appViewElement = ((IWebProject) editor.getInputModel()).getAppView();
		IMFElement home = appViewElement.selectSingleElement("Screen[@name='Home']");
		IMFElement form = editor.getInputModel().selectSingleElement("//Form");
		MFGraphEditor appView = editor.getEditor(appViewElement);
		editor.setActiveEditor(appView);
		flush();
		WebProjectEditorTest.draw(appView, "Navigation Flow", home, form);
		IMFElement flow = home.selectSingleElement("Events/*/NavigationFlow");
		assertEquals(form.valueOf("@id"), flow.valueOf("@to"));
		select(editor, flow);
		final Display display = Display.getCurrent();
		final List<String> targets = new ArrayList<String>();
		Runnable cancel = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof CouplingDialog && !shell.isDisposed()) {
						for (TabItem tab : ((CouplingDialog) shell.getData()).getTabFolder().getItems()) {
							if ("Binding".equals(tab.getText())) {
								for (TableItem item : find(tab.getControl(), Table.class, null).getItems()) {
									targets.add(item.getText(1));
								}
							}
						}
						press(shell, "Cancel");
					}
				}
				display.timerExec(200, this);
			}
		};
		display.timerExec(200, cancel);
		try {
			action(contextMenu(appView), "Parameters Binding...").run();
		} finally {
			display.timerExec(-1, cancel);
		}
		List<String> fields = new ArrayList<String>();
		for (IMFElement field : form.selectElements("Field")) {
			fields.add(field.valueOf("@name"));
		}
		assertEquals(Arrays.asList("Password", "Username"), fields.stream().sorted().collect(Collectors.toList()));
		assertEquals(fields.stream().sorted().collect(Collectors.toList()), targets.stream().sorted().collect(Collectors.toList()));
	}

	/**
	 * A constant bound to a field of the login form on a navigation flow drawn into it from the Home screen, no binding
	 * removed, is added by a coupling that leaves nothing pending in the model's updater (the post-updates it queued
	 * ran with it), and Undo takes the binding away.
	 */
	@Test
	public void parametersBindingThatOnlyAddsLeavesNothingPending() throws Exception {
		MobileProjectWizard.createProject(project, null, new IModelPatternCreator[] { LoginAndHomeMobileModel.INSTANCE },
				new NullProgressMonitor());
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, project.getFile("Model.wr"),
				"com.cyderex.ide.ui.editors.WebProjectEditor");
		flush();
		IMFElement appViewElement = ((IWebProject) editor.getInputModel()).getAppView();
		IMFElement home = appViewElement.selectSingleElement("Screen[@name='Home']");
		IMFElement form = editor.getInputModel().selectSingleElement("//Form");
		MFGraphEditor appView = editor.getEditor(appViewElement);
		editor.setActiveEditor(appView);
		flush();
		WebProjectEditorTest.draw(appView, "Navigation Flow", home, form);
		IMFElement flow = home.selectSingleElement("Events/*/NavigationFlow");
		assertEquals(0, flow.selectElements("ParameterBinding").size());
		UpdateLinkCouplingCommand.ParameterBindingGroupInfo coupling = new UpdateLinkCouplingCommand.ParameterBindingGroupInfo(false);
		coupling.addInfo().setConstant(true).setSource("guest").setTarget(form.valueOf("Field[@name='Username']/@id"));
		editor.getCommandStack().execute(new UpdateLinkCouplingCommand((IParameterFlow) flow, coupling));
		flush();
		assertEquals("guest", flow.valueOf("ParameterBinding/@sourceValue"));
		assertTrue("nothing pending", editor.getInputModel().getModelUpdater().isEmpty());
		editor.getCommandStack().undo();
		flush();
		assertEquals(0, flow.selectElements("ParameterBinding").size());
	}

	/**
	 * Find Model Problems checks the view components: a flow with Automatic Coupling
	 * between two forms whose fields have no name in common is reported.
	 */
	@Test
	public void findModelProblemsReportsAnAutomaticCouplingBetweenFormsThatBindsNothing() throws Exception {
		MobileProjectWizard.createProject(project, null, null, new NullProgressMonitor());
		String xml = "<WebProject xmlns:gr='http://www.cyderex.com/2006/WebML/Graph' sample2='true'><ServiceDataProviders/><DomainModel/>"
				+ "<WebModel defaultLocale='lcl1'><Locale id='lcl1' language='en' country='US'/><AppView id='av1' name='App View' home='scr1'>"
				+ "<Screen id='scr1' name='Search' gr:x='50' gr:y='60'><ViewComponents>"
				+ "<Form id='scr1#frm1' name='Criteria' gr:x='0' gr:y='0' fieldOrder='scr1#frm1#fld1'>"
				+ "<Field id='scr1#frm1#fld1' name='Title' type='string' modifiable='true'/><Events><OnSubmitEvent id='scr1#frm1#sbe1' name='Find'>"
				+ "<NavigationFlow id='scr1#frm1#sbe1#nf1' name='Find Book' to='scr2#frm2' automaticCoupling='true'/></OnSubmitEvent></Events>"
				+ "</Form></ViewComponents></Screen><Screen id='scr2' name='Book' gr:x='400' gr:y='60'><ViewComponents>"
				+ "<Form id='scr2#frm2' name='Details' gr:x='0' gr:y='0' fieldOrder='scr2#frm2#fld2'>"
				+ "<Field id='scr2#frm2#fld2' name='Author' type='string' modifiable='true'/></Form></ViewComponents></Screen>"
				+ "</AppView></WebModel></WebProject>";
		project.getFile("Model.wr").setContents(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, false, null);
		String problems = findModelProblems(project, IWebProject::getAppView);
		assertTrue(problems, problems.contains("Neither explicit nor implicit parameters' bindings could be found for the flow Find Book"));
	}

	/**
	 * Find Model Problems reports a back event of a screen and one of the toolbar in it; the quick fix that removes the
	 * screen's back event removes the screen's and leaves the toolbar's.
	 */
	@Test
	public void quickFixRemovesTheBackEventOfTheScreenNotOfItsToolbar() throws Exception {
		MobileProjectWizard.createProject(project, null, null, new NullProgressMonitor());
		String xml = "<WebProject xmlns:gr='http://www.cyderex.com/2006/WebML/Graph' sample2='true'><ServiceDataProviders/><DomainModel/>"
				+ "<WebModel defaultLocale='lcl1'><Locale id='lcl1' language='en' country='US'/><AppView id='av1' name='App View' home='av1#scr1'>"
				+ "<Screen id='av1#scr1' name='List' gr:x='50' gr:y='60'><Events><BackEvent id='av1#scr1#bke1' name='Back' target='av1#scr2'/>"
				+ "</Events><Toolbar id='av1#scr1#tlb1' name='Bar' gr:x='0' gr:y='0'><Events><BackEvent id='av1#scr1#tlb1#bke2' name='Up'"
				+ " target='av1#scr2'/></Events></Toolbar></Screen><Screen id='av1#scr2' name='Home' gr:x='400' gr:y='60'/>"
				+ "</AppView></WebModel></WebProject>";
		project.getFile("Model.wr").setContents(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, false, null);
		String both = "A back event is specified both for the screen 'List' and its toolbar 'Bar'";
		String problems = findModelProblems(project, IWebProject::getAppView);
		assertTrue(problems, problems.contains(both));
		IMarker marker = Arrays.stream(project.getFile("Model.wr").findMarkers("com.cyderex.ide.core.problem", true, IResource.DEPTH_ZERO))
				.filter(m -> both.equals(m.getAttribute(IMarker.MESSAGE, ""))).findFirst().get();
		Arrays.stream(IDE.getMarkerHelpRegistry().getResolutions(marker))
				.filter(r -> "Remove the Back Event from the Screen".equals(r.getLabel())).findFirst().get().run(marker);
		flush();
		IWebProject model = (IWebProject) MFPlugin.getDefault().getModel(project.getFile("Model.wr"));
		assertEquals(Arrays.asList("av1#scr1#tlb1#bke2"),
				model.<IMFElement>selectElements("//BackEvent").stream().map(e -> e.valueOf("@id")).collect(Collectors.toList()));
	}

	/**
	 * From the Login action's definition, shown by a double-click on the action, a click on Action
	 * Definitions in the breadcrumb of the Action Definitions page shows that page's list again.
	 */
	@Test
	public void breadcrumbGoesBackFromTheLoginDefinitionToTheActionDefinitions() throws Exception {
		MobileProjectWizard.createProject(project, null, new IModelPatternCreator[] { LoginAndHomeMobileModel.INSTANCE },
				new NullProgressMonitor());
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, project.getFile("Model.wr"),
				"com.cyderex.ide.ui.editors.WebProjectEditor");
		flush();
		IWebProject root = (IWebProject) editor.getInputModel();
		IMFElement login = root.getAppView().selectSingleElement("Action");
		MFGraphEditor appView = editor.getEditor(root.getAppView());
		editor.setActiveEditor(appView);
		flush();
		((EditPart) appView.getGraphicalViewer().getEditPartRegistry().get(login)).performRequest(new Request(RequestConstants.REQ_OPEN));
		flush();
		MFGraphEditor definitions = editor.getEditor(root.getActionDefinitionsBag());
		assertSame(((IGenericModuleDefinitionReference<?>) login).getDefinition(), definitions.getGraphEditorInputElement());

		CLabel item = null;
		for (Control control = definitions.getGraphicalViewer().getControl(); item == null && control != null; control = control.getParent()) {
			item = find(control, CLabel.class, "Action Definitions");
		}
		Event click = new Event();
		click.button = 1;
		item.notifyListeners(SWT.MouseUp, click);
		flush();
		assertSame(definitions.getGraphEditorElement(), definitions.getGraphEditorInputElement());
		assertTrue(definitions.getGraphEditorElement() instanceof IActionDefinitionsBag);
	}

	/** The first control of the type in the control's tree (the control itself first) with the text given (any when null). */
	private static <T extends Control> T find(Control control, Class<T> type, String text) {
		if (type.isInstance(control) && (text == null || control instanceof CLabel && text.equals(((CLabel) control).getText()))) {
			return type.cast(control);
		}
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			T found = find(child, type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static IAction action(MenuManager menu, String text) {
		for (IContributionItem item : menu.getItems()) {
			IAction found = item instanceof MenuManager ? action((MenuManager) item, text) : null;
			if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText())) {
				found = ((ActionContributionItem) item).getAction();
			}
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void editFormDialogOpensFromAFormsContextMenu() throws Exception {
		MobileProjectWizard.createProject(project, null, new IModelPatternCreator[] { LoginAndHomeMobileModel.INSTANCE },
				new NullProgressMonitor());
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, project.getFile("Model.wr"),
				"com.cyderex.ide.ui.editors.WebProjectEditor");
		flush();
		String formId = editor.getInputModel().selectSingleElement("//Form").valueOf("@id");
		MFGraphEditor appView = select(editor, editor.getInputModel().getElementById(formId));
		IAction editForm = action(contextMenu(appView), "Edit Form...");
		assertNotNull("Edit Form... is offered", editForm);

		final Display display = Display.getCurrent();
		final List<Object> dialogs = new ArrayList<Object>();
		Runnable closeDialogs = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.getParent() != null && shell.isVisible()) {
						dialogs.add(shell.getData());
						// Add Field, then OK
						press(shell, "Add Field");
						press(shell, "OK");
					}
				}
				display.timerExec(200, this);
			}
		};
		display.timerExec(200, closeDialogs);
		try {
			editForm.run();
		} finally {
			display.timerExec(-1, closeDialogs);
		}
		assertEquals(1, dialogs.size());
		assertTrue(dialogs.get(0) instanceof EditFormDialog);
		// the new field is saved under the form's id (the file read back, the cache dropped), and
		// the form's layout component lays it out with the login's two fields
		editor.doSave(new NullProgressMonitor());
		workbenchPage.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		IMFElement model = MFPlugin.getModelOrCreate(project.getFile("Model.wr"), "webml");
		List<IMFElement> fields = model.getElementById(formId).selectElements("Field");
		String field = fields.get(fields.size() - 1).valueOf("@id");
		assertTrue(field, field.startsWith(formId + "#"));
		assertEquals(3, model.selectElements("//layout:Component[@componentId='" + formId + "']/layout:Field").size());
		assertNotNull(field, model.selectSingleElement("//layout:Field[@field='" + field + "']"));
	}

	private static void press(Composite parent, String text) {
		for (Control child : parent.isDisposed() ? new Control[0] : parent.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText().replace("&", ""))) {
				child.notifyListeners(SWT.Selection, new Event());
				return;
			} else if (child instanceof Composite) {
				press((Composite) child, text);
			}
		}
	}

	/**
	 * Delete of an attribute that its clipboard handler refuses to delete (the update timestamp of a class
	 * exposed as a data service) is not offered, and the Delete key leaves the model and the undo stack as they were.
	 */
	@Test
	public void deleteOfAProtectedAttributeIsRefused() throws Exception {
		MobileProjectWizard.createProject(project, null, null, new NullProgressMonitor());
		String xml = "<WebProject xmlns:gr='http://www.cyderex.com/2006/WebML/Graph' sample2='true'><ServiceDataProviders/>"
				+ "<DomainModel><Class id='cls1' name='Product' gr:x='50' gr:y='60' attributeOrder='cls1#att1 cls1#att2'>"
				+ "<Attribute id='cls1#att1' name='createdAt' type='timestamp' specialBehavior='createTimestamp'/>"
				+ "<Attribute id='cls1#att2' name='updatedAt' type='timestamp' specialBehavior='updateTimestamp'/></Class>"
				+ "<DataServices><ServiceClass id='sc1' class='cls1'/></DataServices></DomainModel>"
				+ "<WebModel defaultLocale='lcl1'><Locale id='lcl1' language='en' country='US'/></WebModel></WebProject>";
		project.getFile("Model.wr").setContents(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, false, null);
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, project.getFile("Model.wr"),
				"com.cyderex.ide.ui.editors.WebProjectEditor");
		flush();
		IMFElement updatedAt = editor.getInputModel().getElementById("cls1#att2");
		MFGraphEditor domainPage = editor.getEditor(updatedAt.getParentElement());
		editor.setActiveEditor(domainPage);
		flush();
		domainPage.getGraphicalViewer().setSelection(
				new StructuredSelection(domainPage.getGraphicalViewer().getEditPartRegistry().get(updatedAt)));
		flush();
		IAction delete = editor.getActionRegistry().getAction(ActionFactory.DELETE.getId());
		assertFalse(delete.isEnabled());
		delete.run();
		flush();
		assertEquals(updatedAt.getParentElement(), editor.getInputModel().getElementById("cls1"));
		assertFalse("no Undo Delete", editor.getCommandStack().canUndo());
	}
}
