package com.cyderex.ide.ui.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.AbstractMFModelConverter;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.commons.mf.ui.editors.AbstractMFBookmarkLayer;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.ModelConverterExceptionEditor;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.CoreTests;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.resources.MultiFileProjectSaver;
import com.cyderex.ide.debug.core.model.WebBreakpoint;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.MultiFileProjectChecker;
import com.cyderex.ide.model.WebMLModelConverter;
import com.cyderex.ide.ui.actions.GoToDatabaseAction;
import com.cyderex.ide.ui.actions.SurroundTopLevelDefinitionsAction;
import com.cyderex.ide.ui.commands.AddActionDefinitionCommand;
import com.cyderex.ide.ui.commands.AddAreaCommand;
import com.cyderex.ide.ui.commands.AddDomainClassCommand;
import com.cyderex.ide.ui.commands.AddPackageCommand;
import com.cyderex.ide.ui.commands.AddPageCommand;
import com.cyderex.ide.ui.commands.AddScreenCommand;
import com.cyderex.ide.ui.commands.AddServiceViewCommand;
import com.cyderex.ide.ui.commands.AddSiteViewCommand;
import com.cyderex.ide.ui.commands.AddWebViewCommand;
import com.cyderex.ide.ui.figures.PanelFigure;
import com.cyderex.ide.ui.grid.views.GridViewHelper;
import com.cyderex.ide.ui.wizards.DataServiceProjectWizard;
import com.cyderex.ide.ui.wizards.MobileProjectWizard;
import com.cyderex.ide.ui.wizards.NewWebViewWizard;
import com.cyderex.ide.ui.wizards.WebProjectWizard;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.ui.wizards.UnitsProjectWizard;
import com.cyderex.ide.units.ui.wizards.WebComponentsProjectWizard;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.tabbed.ISection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A web project made by the New Web Project wizard opens its
 * Model.wr in the Web Project editor (behind the licence check), edits made on its diagram pages
 * show in their graphical viewers, and a saved model opens again with a page per view. The
 * editor shows itself dirty, its Undo/Redo follow the command stack, Delete deletes a selected class, and neither its own
 * save nor a file written in the project asks to load the model again. The project and definitions pages fill the
 * editor and add what their buttons add; the diagram's context menu offers the editor's and the plug-ins' actions.
 * A saved model is read again from its files (the cache dropped), and a model the editor refuses
 * opens in its place a page saying why. The palette's flow tools draw flows that the saved
 * model keeps, and a site view's page menu sets a breakpoint.
 */
public class WebProjectEditorTest {

	private static final String EDITOR_ID = "com.cyderex.ide.ui.editors.WebProjectEditor";

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");

	/** A web project of the old nature, as the samples make it. */
	private final IProject legacy = ResourcesPlugin.getWorkspace().getRoot().getProject("legacy");

	private IWorkbenchPage workbenchPage;

	@Before
	public void createProject() throws Exception {
		// the state an accepted licence leaves (the editor opens only behind the licence check)
		CoreTests.acceptLicence(true);
		WebProjectWizard.createProject(project, null, null, new NullProgressMonitor());
		workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@After
	public void deleteProject() throws Exception {
		workbenchPage.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		if (legacy.exists()) {
			MFPlugin.getDefault().unregisterModel(legacy.getFile("Model.wr"));
			legacy.delete(true, true, null);
		}
		CoreTests.acceptLicence(false);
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
		return run(editor, command, parent, new Point(40, 40));
	}

	private static IMFElement run(MFMultiEditor editor, Command command, IMFElement parent, Point location) {
		List<IMFElement> before = new ArrayList<IMFElement>(parent.getChildren());
		if (command instanceof SelectionCommand) {
			((SelectionCommand) command).setSelection(Collections.singletonList(parent));
			((SelectionCommand) command).setLocation(location);
		}
		assertTrue(command.getClass().getSimpleName(), command.canExecute());
		editor.getCommandStack().execute(command);
		flush();
		List<IMFElement> added = new ArrayList<IMFElement>(parent.getChildren());
		added.removeAll(before);
		assertEquals(1, added.size());
		return added.get(0);
	}

	/** The shells opened (and closed, with the button of the given text) while the runnable ran. */
	private static List<Object> answeringDialogs(final String button, Runnable runnable) {
		final Display display = Display.getCurrent();
		final List<Object> dialogs = new ArrayList<Object>();
		Runnable answer = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.getParent() != null && shell.isVisible() && shell.getData() != null
							&& !dialogs.contains(shell.getData())) {
						dialogs.add(shell.getData());
						// the buttons in turn ("Add,OK"), while the dialog is open
						for (String text : button.split(",")) {
							Button pressed = shell.isDisposed() ? null : control(shell, Button.class, text);
							if (pressed != null) {
								pressed.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
							}
						}
						if (!shell.isDisposed()) {
							shell.close();
						}
					}
				}
				display.timerExec(200, this);
			}
		};
		display.timerExec(200, answer);
		try {
			runnable.run();
			long end = System.currentTimeMillis() + 1000;
			while (System.currentTimeMillis() < end) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} finally {
			display.timerExec(-1, answer);
		}
		return dialogs;
	}

	/** Where a page shows its diagram or, in its place, the parts of its selection handler. */
	private static Composite workArea(MFGraphEditor page) {
		Control control = page.getGraphicalViewer().getControl();
		while (!(control.getParent().getLayout() instanceof org.eclipse.swt.custom.StackLayout)) {
			control = control.getParent();
		}
		return control.getParent();
	}

	/** The first control of the type under the parent (with the text, for a button). */
	private static <T extends Control> T control(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText().replace("&", "")))) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T found = control((Composite) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The legacy project with a site view of two pages, a form on the first, opened in the editor on its site view. */
	private MFMultiEditor openLegacy() throws Exception {
		return openLegacy("");
	}

	/** The legacy project, its pages with the attributes given. */
	private MFMultiEditor openLegacy(String pageAttributes) throws Exception {
		return openLegacy(pageAttributes, "<DomainModel/>", "");
	}

	/** The legacy project, its pages with the attributes given, the first holding the components given. */
	private MFMultiEditor openLegacy(String pageAttributes, String components) throws Exception {
		return openLegacy(pageAttributes, components, "<DomainModel/>", "");
	}

	/** The legacy project, its pages with the attributes given, with the domain model and more of the web model given. */
	private MFMultiEditor openLegacy(String pageAttributes, String domainModel, String webModel) throws Exception {
		return openLegacy(pageAttributes, "<Form id=\"sv1#page1#frm1\" name=\"Search\" gr:x=\"10\" gr:y=\"30\"/>", domainModel, webModel);
	}

	/** The legacy project: its pages with the attributes given, the first holding the components given, the domain model and more of the web model given. */
	private MFMultiEditor openLegacy(String pageAttributes, String components, String domainModel, String webModel) throws Exception {
		legacy.create(null);
		legacy.open(null);
		IProjectDescription description = legacy.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		legacy.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?webml version=\"8.6.0.0\"?>\n"
				+ "<WebProject sample2=\"true\" xmlns:gr=\"http://www.cyderex.com/2006/WebML/Graph\" "
				+ "xmlns:layout=\"http://www.cyderex.com/2006/WebML/Layout\">" + domainModel
				+ "<WebModel homeSiteView=\"sv1\">" + webModel + "<SiteView id=\"sv1\" name=\"Public\" home=\"sv1#page1\">"
				+ "<Page id=\"sv1#page1\" name=\"Products\" gr:x=\"30\" gr:y=\"25\"" + pageAttributes + "><Parameters/><ViewComponents>"
				+ components + "</ViewComponents></Page>"
				+ "<Page id=\"sv1#page2\" name=\"Results\" gr:x=\"330\" gr:y=\"25\"" + pageAttributes
				+ "><ViewComponents/></Page></SiteView></WebModel></WebProject>";
		legacy.getFile("Model.wr").create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, null);
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, legacy.getFile("Model.wr"), EDITOR_ID);
		flush();
		editor.setActiveEditor(page(editor, SiteViewEditor.class));
		flush();
		return editor;
	}

	/**
	 * A double-click on a component whose type edits its script by double-click
	 * (EditScriptDoubleClickHandler, a components project of the workspace: the legacy project has no dependencies)
	 * opens the script in the script editor, whose text OK writes to the model. A double-click on its page's
	 * body shows the page on the Layout page.
	 */
	@Test
	public void doubleClickEditsAComponentsScriptInTheScriptEditor() throws Exception {
		IProject units = ResourcesPlugin.getWorkspace().getRoot().getProject("greeters");
		UnitsProjectWizard.createProject(ResourcesPlugin.getWorkspace().newProjectDescription(units.getName()), units,
				new NullProgressMonitor());
		try {
			units.getFolder("Components/Greeter").create(true, true, null);
			units.getFile("Components/Greeter/Component.xml").create(new ByteArrayInputStream(("<Component id='Greeter' "
					+ "type='content' label='Greeter' idPrefix='grt' graphNodeDoubleClickHandlerClass="
					+ "'com.cyderex.ide.ui.editors.EditScriptDoubleClickHandler'><TextProperty elementName='ScriptText' "
					+ "contentType='script'/><FileProperty attributeName='script'/></Component>").getBytes(StandardCharsets.UTF_8)),
					true, null);
			for (long end = System.currentTimeMillis() + 30000; UnitsPlugin.getUnitModel(ComponentsProjectType.WEB_OLD)
					.getTopPluginType("Greeter", null) == null && System.currentTimeMillis() < end;) {
				flush();
				Thread.sleep(100);
			}
			MFMultiEditor editor = openLegacy("", "<Greeter id=\"sv1#page1#grt1\" name=\"Hello\" gr:x=\"10\" gr:y=\"30\">"
					+ "<ScriptText>return 1</ScriptText></Greeter>");
			IMFElement greeter = editor.getInputModel().getElementById("sv1#page1#grt1");
			final List<Object> scriptEditors = new ArrayList<Object>();
			final Display display = Display.getCurrent();
			display.timerExec(200, new Runnable() {
				@Override
				public void run() {
					for (Shell shell : display.getShells()) {
						if (shell.getData() instanceof org.eclipse.jface.dialogs.Dialog) {
							org.eclipse.swt.custom.StyledText script = control(shell, org.eclipse.swt.custom.StyledText.class, null);
							if (script != null) {
								scriptEditors.add(script);
								script.setText("return 2");
							}
							control(shell, Button.class, "OK").notifyListeners(SWT.Selection, new Event());
							return;
						}
					}
					display.timerExec(200, this);
				}
			});
			((EditPart) page(editor, SiteViewEditor.class).getGraphicalViewer().getEditPartRegistry().get(greeter))
					.performRequest(new org.eclipse.gef.Request(org.eclipse.gef.RequestConstants.REQ_OPEN));
			assertEquals("the script editor", 1, scriptEditors.size());
			assertEquals("return 2", greeter.valueOf("ScriptText"));

			// GEF's open request of a double-click on the page's body, below its title, shows the page on the Layout page
			IMFElement page = editor.getInputModel().getElementById("sv1#page1");
			GraphicalEditPart pagePart = (GraphicalEditPart) page(editor, SiteViewEditor.class).getGraphicalViewer()
					.getEditPartRegistry().get(page);
			pagePart.getViewer().select(pagePart);
			org.eclipse.gef.requests.SelectionRequest open = new org.eclipse.gef.requests.SelectionRequest();
			open.setType(org.eclipse.gef.RequestConstants.REQ_OPEN);
			Rectangle body = bounds(page(editor, SiteViewEditor.class), page);
			open.setLocation(new Point(body.x + 5, body.bottom() - 5));
			answeringDialogs("OK", () -> pagePart.performRequest(open));
			assertTrue(String.valueOf(editor.getActiveGraphEditor()), editor.getActiveGraphEditor() instanceof LayoutViewerEditor);
			assertEquals(page, GridViewHelper.retrieveLayoutViewerEditorPart(editor).getInputPage());
		} finally {
			units.delete(true, true, null);
		}
	}

	/** Draws with the page's palette tool of the label: a click on the source's figure, then one on the target's. */
	static void draw(MFGraphEditor page, String tool, IMFElement source, IMFElement target) {
		PaletteViewer palette = page.getEditDomain().getPaletteViewer();
		palette.setActiveTool(entry(palette.getPaletteRoot(), tool));
		for (IMFElement element : Arrays.asList(source, target)) {
			click(page, bounds(page, element).getCenter());
		}
	}

	/** The bounds of the element's figure in the viewer's control. */
	private static Rectangle bounds(MFGraphEditor page, IMFElement element) {
		GraphicalEditPart part = (GraphicalEditPart) page.getGraphicalViewer().getEditPartRegistry().get(element);
		Rectangle bounds = part.getFigure().getBounds().getCopy();
		part.getFigure().translateToAbsolute(bounds);
		return bounds;
	}

	/** A click of the active tool at the point of the viewer's control. */
	private static void click(MFGraphEditor page, Point at) {
		Event click = new Event();
		click.widget = page.getGraphicalViewer().getControl();
		click.x = at.x;
		click.y = at.y;
		click.button = 1;
		page.getEditDomain().mouseMove(new MouseEvent(click), page.getGraphicalViewer());
		page.getEditDomain().mouseDown(new MouseEvent(click), page.getGraphicalViewer());
		page.getEditDomain().mouseUp(new MouseEvent(click), page.getGraphicalViewer());
		flush();
	}

	/** A drag of the active tool from the point to the other, in the viewer's control. */
	private static void drag(MFGraphEditor page, Point from, Point to) {
		Event mouse = new Event();
		mouse.widget = page.getGraphicalViewer().getControl();
		mouse.button = 1;
		mouse.x = from.x;
		mouse.y = from.y;
		page.getEditDomain().mouseMove(new MouseEvent(mouse), page.getGraphicalViewer());
		page.getEditDomain().mouseDown(new MouseEvent(mouse), page.getGraphicalViewer());
		mouse.stateMask = SWT.BUTTON1;
		for (Point at : Arrays.asList(new Point((from.x + to.x) / 2, (from.y + to.y) / 2), to)) {
			mouse.x = at.x;
			mouse.y = at.y;
			page.getEditDomain().mouseDrag(new MouseEvent(mouse), page.getGraphicalViewer());
		}
		page.getEditDomain().mouseUp(new MouseEvent(mouse), page.getGraphicalViewer());
		flush();
	}

	private static ToolEntry entry(PaletteContainer container, String label) {
		for (Object child : container.getChildren()) {
			ToolEntry found = child instanceof PaletteContainer ? entry((PaletteContainer) child, label)
					: child instanceof ToolEntry && label.equals(((ToolEntry) child).getLabel()) ? (ToolEntry) child : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Saves, closes and drops the model, then opens it again from its files. */
	private MFMultiEditor reopen(MFMultiEditor editor, IFile file) throws Exception {
		editor.doSave(new NullProgressMonitor());
		workbenchPage.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(file);
		editor = (MFMultiEditor) IDE.openEditor(workbenchPage, file, EDITOR_ID);
		flush();
		return editor;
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

	/**
	 * The Domain Model draws an association with its cardinalities at its ends (a role's maxCard "N" as "*",
	 * otherwise "1") and its comment as its tool tip.
	 */
	@Test
	public void domainModelAssociationShowsItsCardinalitiesAndItsComment() throws Exception {
		MFMultiEditor editor = openLegacy("", "<DomainModel><Class id=\"cls1\" name=\"Book\" gr:x=\"30\" gr:y=\"30\"/>"
				+ "<Class id=\"cls2\" name=\"Author\" gr:x=\"330\" gr:y=\"30\"/><Association id=\"as1\" name=\"Wrote\" "
				+ "sourceClass=\"cls1\" targetClass=\"cls2\"><Comment>Who wrote it</Comment><AssociationRole1 id=\"as1#role1\" "
				+ "name=\"author\" maxCard=\"1\"/><AssociationRole2 id=\"as1#role2\" name=\"books\" maxCard=\"N\"/>"
				+ "</Association></DomainModel>", "");
		DomainModelEditor domainPage = page(editor, DomainModelEditor.class);
		editor.setActiveEditor(domainPage);
		flush();
		org.eclipse.draw2d.IFigure line = ((GraphicalEditPart) domainPage.getGraphicalViewer().getEditPartRegistry()
				.get(editor.getInputModel().getElementById("as1"))).getFigure();
		List<String> ends = new ArrayList<String>();
		for (Object child : line.getChildren()) {
			if (child instanceof org.eclipse.draw2d.Label) {
				ends.add(((org.eclipse.draw2d.Label) child).getText());
			}
		}
		assertEquals(Arrays.asList("1", "*"), ends);
		assertTrue(toolTipTexts(line).toString(), toolTipTexts(line).contains("Who wrote it"));
	}

	/**
	 * A subtype added from the Domain Model's menu and named "Text" is what an attribute gets whose name and type are typed
	 * in place as "name:Text", though the name sounds like the built-in type text.
	 */
	@Test
	public void attributeTypedInPlaceTakesTheSubtypeOfThatName() throws Exception {
		MFMultiEditor editor = openLegacy("", BOOKS, "");
		DomainModelEditor domainPage = page(editor, DomainModelEditor.class);
		editor.setActiveEditor(domainPage);
		flush();
		IMFElement domainModel = domainPage.getGraphEditorInputElement();
		List<IMFElement> before = new ArrayList<IMFElement>(domainModel.getChildren());
		IAction addSubtype = menuAction(domainPage, "Add Subtype", domainModel);
		assertNotNull("Add Subtype offered", addSubtype);
		addSubtype.run();
		flush();
		List<IMFElement> added = new ArrayList<IMFElement>(domainModel.getChildren());
		added.removeAll(before);
		assertEquals(1, added.size());
		IMFElement subType = added.get(0);
		((MFElement) subType).setAttribute("name", "Text");
		IMFElement title = editor.getInputModel().getElementById("cls1#att1");
		((EditPart) domainPage.getGraphicalViewer().getEditPartRegistry().get(title))
				.performRequest(new org.eclipse.gef.Request(org.eclipse.gef.RequestConstants.REQ_DIRECT_EDIT));
		flush();
		org.eclipse.swt.widgets.Text box = control((Composite) domainPage.getGraphicalViewer().getControl(),
				org.eclipse.swt.widgets.Text.class, null);
		assertNotNull("the rename box", box);
		assertEquals("title:string", box.getText());
		box.setText("title:Text");
		box.notifyListeners(SWT.DefaultSelection, new Event());
		flush();
		assertEquals(subType.valueOf("@id"), title.valueOf("@subType"));
		assertEquals(subType.valueOf("@type"), title.valueOf("@type"));
	}

	/** The texts of the figure's tool tip (its labels and text flows); empty without a tool tip. */
	private static List<String> toolTipTexts(org.eclipse.draw2d.IFigure figure) {
		List<String> texts = new ArrayList<String>();
		List<org.eclipse.draw2d.IFigure> figures = new ArrayList<org.eclipse.draw2d.IFigure>();
		if (figure.getToolTip() != null) {
			figures.add(figure.getToolTip());
		}
		for (int i = 0; i < figures.size(); i++) {
			if (figures.get(i) instanceof org.eclipse.draw2d.Label) {
				texts.add(((org.eclipse.draw2d.Label) figures.get(i)).getText());
			} else if (figures.get(i) instanceof org.eclipse.draw2d.text.TextFlow) {
				texts.add(((org.eclipse.draw2d.text.TextFlow) figures.get(i)).getText());
			}
			for (Object child : figures.get(i).getChildren()) {
				figures.add((org.eclipse.draw2d.IFigure) child);
			}
		}
		return texts;
	}

	/**
	 * A new page shows in its site view's page. The editor opened with the Outline view closed brings it up,
	 * and the page's rename box opens over its name, not at its figure's top left corner.
	 */
	@Test
	public void siteViewPageShowsANewPage() throws Exception {
		org.eclipse.ui.IViewPart outline = workbenchPage.findView(IPageLayout.ID_OUTLINE);
		if (outline != null) {
			workbenchPage.hideView(outline);
		}
		MFMultiEditor editor = open();
		assertNotNull("the Outline brought up", workbenchPage.findView(IPageLayout.ID_OUTLINE));
		IWebProject root = (IWebProject) editor.getInputModel();
		IMFElement siteView = run(editor, new AddSiteViewCommand(root.getWebModel(), named("Public"), editor), root.getWebModel());
		SiteViewEditor siteViewPage = (SiteViewEditor) editor.getEditor(siteView);
		assertNotNull("a page for the new site view", siteViewPage);
		editor.setActiveEditor(siteViewPage);
		flush();
		IMFElement page = run(editor, new AddPageCommand("webml"), siteView);
		assertEquals("Page", page.getQName().getName());
		assertNotNull(siteViewPage.getGraphicalViewer().getEditPartRegistry().get(page));
		((EditPart) siteViewPage.getGraphicalViewer().getEditPartRegistry().get(page))
				.performRequest(new org.eclipse.gef.Request(org.eclipse.gef.RequestConstants.REQ_DIRECT_EDIT));
		flush();
		org.eclipse.swt.widgets.Text name = control((Composite) siteViewPage.getGraphicalViewer().getControl(),
				org.eclipse.swt.widgets.Text.class, null);
		assertNotNull("the rename box", name);
		Rectangle figure = bounds(siteViewPage, page);
		assertTrue(name.getBounds() + " in " + figure, name.getBounds().x > figure.x && name.getBounds().y > figure.y);
	}

	/**
	 * The Aerial View the CydeRex perspective places shows the layer the active page's getAerialViewLayer names
	 * (GEF's primary layer), follows the page made active, and is empty once the editor is closed.
	 */
	@Test
	public void aerialViewShowsTheActivePagesDiagram() throws Exception {
		MFMultiEditor editor = openLegacy();
		workbenchPage.showView(com.cyderex.ide.ui.IWRUIConstants.ID_WR_AERIAL_VIEW);
		workbenchPage.activate(editor);
		flush();
		for (MFGraphEditor page : Arrays.asList(page(editor, SiteViewEditor.class), page(editor, DomainModelEditor.class))) {
			editor.setActiveEditor(page);
			flush();
			assertEquals(((org.eclipse.gef.editparts.LayerManager) page.getGraphicalViewer().getRootEditPart())
					.getLayer(org.eclipse.gef.LayerConstants.PRIMARY_LAYER), thumbnailSource(workbenchPage.getWorkbenchWindow().getShell()));
		}
		workbenchPage.closeAllEditors(false);
		flush();
		assertNull(thumbnailSource(workbenchPage.getWorkbenchWindow().getShell()));
	}

	/** The figure a thumbnail shown in the composite draws, null for none. */
	private static Object thumbnailSource(Composite parent) throws Exception {
		for (Control child : parent.getChildren()) {
			if (child instanceof org.eclipse.draw2d.FigureCanvas
					&& ((org.eclipse.draw2d.FigureCanvas) child).getContents() instanceof org.eclipse.draw2d.parts.Thumbnail) {
				java.lang.reflect.Method source = org.eclipse.draw2d.parts.Thumbnail.class.getDeclaredMethod("getSource");
				source.setAccessible(true);
				return source.invoke(((org.eclipse.draw2d.FigureCanvas) child).getContents());
			}
			Object source = child instanceof Composite ? thumbnailSource((Composite) child) : null;
			if (source != null) {
				return source;
			}
		}
		return null;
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

	/**
	 * On a Data Service project (the model its wizard writes), the service view's palette tools add a
	 * Service Port and a Job, each begun by its built-in operation (Solicit, InitJob); the saved model reads back, and
	 * the page draws them around their operations.
	 */
	@Test
	public void serviceViewPaletteAddsAServicePortAndAJob() throws Exception {
		IProject api = ResourcesPlugin.getWorkspace().getRoot().getProject("api");
		IFile model = api.getFile("Model.wr");
		try {
			createDataServiceProject(api);
			MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, model, EDITOR_ID);
			flush();
			IWebProject root = (IWebProject) editor.getInputModel();
			IMFElement serviceView = run(editor, new AddServiceViewCommand(root.getWebModel(), named("Services"), editor),
					root.getWebModel());
			PaletteContainer palette = editor.getEditor(serviceView).getGraphicalViewer().getEditDomain()
					.getPaletteViewer().getPaletteRoot();
			run(editor, (Command) tool(palette, "Service Port").getNewObject(), serviceView);
			run(editor, (Command) tool(palette, "Job").getNewObject(), serviceView);
			editor = reopen(editor, model);
			IMFElement again = editor.getInputModel();
			assertNotNull(again.selectSingleElement("//ServicePort/Operations/Solicit"));
			assertNotNull(again.selectSingleElement("//Job/Operations/InitJob"));
			// the page draws both, each framing the operation it begins with
			MFGraphEditor page = editor.getEditor(again.selectSingleElement("//ServiceView"));
			editor.setActiveEditor(page);
			flush();
			for (String container : new String[] { "ServicePort", "Job" }) {
				IMFElement element = again.selectSingleElement("//" + container);
				Rectangle frame = bounds(page, element);
				Rectangle operation = bounds(page, element.selectSingleElement("Operations/*"));
				assertTrue(container + " " + frame + " frames " + operation, frame.contains(operation));
			}
		} finally {
			MFPlugin.getDefault().unregisterModel(model);
			api.delete(true, true, null);
		}
	}

	/**
	 * A navigation flow drawn from a mobile screen leaves by a Back Event, which
	 * its layout offers as a roaming event: no layout event is written for it, and the screen's layout shows with no
	 * unknown event logged.
	 */
	@Test
	public void navigationFlowFromAScreenWritesNoLayoutEventForItsBackEvent() throws Exception {
		IProject app = ResourcesPlugin.getWorkspace().getRoot().getProject("app");
		IFile model = app.getFile("Model.wr");
		final List<String> logged = new ArrayList<String>();
		ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
		Platform.addLogListener(listener);
		try {
			MobileProjectWizard.createProject(app, null, null, new NullProgressMonitor());
			final MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, model, EDITOR_ID);
			flush();
			IMFElement appView = ((IWebProject) editor.getInputModel()).getAppView();
			MFGraphEditor page = editor.getEditor(appView);
			editor.setActiveEditor(page);
			flush();
			IMFElement from = run(editor, new AddScreenCommand("webml"), appView, new Point(40, 40));
			IMFElement to = run(editor, new AddScreenCommand("webml"), appView, new Point(400, 40));
			draw(page, "Navigation Flow", from, to);
			assertNotNull(from.selectSingleElement("Events/BackEvent/NavigationFlow"));
			assertNull(from.selectSingleElement("layout:Event"));

			page.getGraphicalViewer().select((EditPart) page.getGraphicalViewer().getEditPartRegistry().get(from));
			flush();
			answeringDialogs("OK", () -> WebProjectEditorHelper.activeLayoutViewEditor(editor));
			assertEquals(from, GridViewHelper.retrieveLayoutViewerEditorPart(editor).getInputPage());
			assertFalse(logged.toString(), logged.toString().contains("Unexpected tag"));
		} finally {
			Platform.removeLogListener(listener);
			workbenchPage.closeAllEditors(false);
			MFPlugin.getDefault().unregisterModel(model);
			app.delete(true, true, null);
		}
	}

	/** A Data Service project made by its wizard. */
	private static void createDataServiceProject(IProject api) throws Exception {
		org.eclipse.core.resources.IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(api.getName());
		description.setNatureIds(new String[] { "com.cyderex.ide.DataServiceNature" });
		java.lang.reflect.Method create = DataServiceProjectWizard.class.getDeclaredMethod("createProject",
				org.eclipse.core.resources.IProjectDescription.class, IProject.class, Map.class,
				org.eclipse.core.runtime.IProgressMonitor.class);
		create.setAccessible(true);
		create.invoke(new DataServiceProjectWizard(), description, api,
				new java.util.HashMap<String, Object>(Collections.singletonMap("projectName", api.getName())), new NullProgressMonitor());
	}

	/**
	 * The Outline of a Data Service project's domain model page lists its Data Services and User
	 * Services, and a double-click on Data Services opens their configuration (ServicesConfigurationAction).
	 */
	@Test
	public void outlineOfTheDomainModelListsDataAndUserServices() throws Exception {
		IProject api = ResourcesPlugin.getWorkspace().getRoot().getProject("api");
		IFile model = api.getFile("Model.wr");
		org.eclipse.ui.IViewPart outline = workbenchPage.showView(IPageLayout.ID_OUTLINE);
		try {
			createDataServiceProject(api);
			String text = new String(model.getContents().readAllBytes(), StandardCharsets.UTF_8);
			model.setContents(new ByteArrayInputStream(text.replace("<DomainModel/>", "<DomainModel><DataServices/><UserServices/></DomainModel>")
					.getBytes(StandardCharsets.UTF_8)), true, false, null);
			MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, model, EDITOR_ID);
			IWebProject root = (IWebProject) editor.getInputModel();
			MFGraphEditor domainModelPage = editor.getEditor(root.getDomainModel());
			editor.setActiveEditor(domainModelPage);
			flush();
			Map<?, ?> parts = domainModelPage.getOutlinePage().getViewer().getEditPartRegistry();
			assertNotNull("User Services", parts.get(root.getDomainModel().getUserServices()));
			EditPart dataServices = (EditPart) parts.get(root.getDomainModel().getDataServices());
			assertNotNull("Data Services", dataServices);
			// a double-click on its row of the Outline's tree
			org.eclipse.swt.widgets.TreeItem row = (org.eclipse.swt.widgets.TreeItem) ((org.eclipse.gef.TreeEditPart) dataServices).getWidget();
			List<Object> dialogs = answeringDialogs("Cancel", () -> {
				for (int type : new int[] { SWT.MouseDown, SWT.MouseUp, SWT.MouseDown, SWT.MouseDoubleClick, SWT.MouseUp }) {
					Event click = new Event();
					click.x = row.getBounds().x + 2;
					click.y = row.getBounds().y + 2;
					click.button = 1;
					row.getParent().notifyListeners(type, click);
				}
			});
			assertEquals(1, dialogs.size());
		} finally {
			workbenchPage.hideView(outline);
			workbenchPage.closeAllEditors(false);
			MFPlugin.getDefault().unregisterModel(model);
			api.delete(true, true, null);
		}
	}

	/**
	 * Go to Database of a class's Mapping tab (the Properties view showing the class) selects the
	 * class's database, which has no figure in the diagram, in the domain model's Outline, and the Properties view shows it.
	 */
	@Test
	public void goToDatabaseSelectsTheClasssDatabaseInTheOutline() throws Exception {
		MFMultiEditor editor = openLegacy("", "<DomainModel xmlns:db=\"http://www.cyderex.com/2006/WebML/Database\"><db:Database id=\"db1\" "
				+ "name=\"Main\"/><db:Database id=\"db2\" name=\"Archive\"/><Class id=\"cls1\" name=\"Book\" duration=\"persistent\" "
				+ "db:database=\"db2\" gr:x=\"50\" gr:y=\"50\"/></DomainModel>", "");
		IMFElement book = editor.getInputModel().getElementById("cls1");
		IMFElement archive = editor.getInputModel().getElementById("db2");
		MFGraphEditor domainModelPage = page(editor, DomainModelEditor.class);
		org.eclipse.ui.IViewPart outline = workbenchPage.showView(IPageLayout.ID_OUTLINE);
		PropertySheet sheet = (PropertySheet) workbenchPage.showView(IPageLayout.ID_PROP_SHEET);
		try {
			workbenchPage.activate(editor);
			editor.setActiveEditor(domainModelPage);
			select(domainModelPage.getGraphicalViewer(), book);
			workbenchPage.activate(sheet);
			new GoToDatabaseAction(editor, book, "db:database").run();
			flush();
			List<?> selected = domainModelPage.getOutlinePage().getViewer().getSelectedEditParts();
			assertEquals("selected in the Outline", archive, selected.isEmpty() ? null : ((EditPart) selected.get(0)).getModel());
			ISection shown = ((TabbedPropertySheetPage) sheet.getCurrentPage()).getCurrentTab().getSections()[0];
			assertEquals("shown in the Properties view", archive, ((MFPropertySection) shown).getSingleModel());
		} finally {
			// the view, left open, would show the next tests' selections
			workbenchPage.closeAllEditors(false);
			workbenchPage.hideView(sheet);
			workbenchPage.hideView(outline);
		}
	}

	/** The creation factory of the palette's tool of the label. */
	private static org.eclipse.gef.requests.CreationFactory tool(PaletteContainer container, String label) {
		return (org.eclipse.gef.requests.CreationFactory) entry(container, label)
				.getToolProperty(org.eclipse.gef.tools.CreationTool.PROPERTY_CREATION_FACTORY);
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
		IMFElement second = run(editor, new AddPageCommand("webml"), siteView, new Point(300, 40));

		// the site view's context menu offers it for the pages
		IAction surround = menuAction(siteViewPage, "Surround with Area", first, second);
		assertNotNull("offered", surround);
		surround.run();
		flush();
		IMFElement area = first.getParentElement();
		assertTrue(area instanceof IArea);
		assertEquals(siteView, area.getParentElement());
		assertEquals(area, second.getParentElement());
		assertNotNull(siteViewPage.getGraphicalViewer().getEditPartRegistry().get(area));
		IMFElement again = reopen(editor, project.getFile("Model.wr")).getInputModel().getElementById(siteView.valueOf("@id"));
		assertEquals(2, again.selectElements("Area/Page").size());
	}

	@Test
	public void editorIsDirtyAndItsUndoRedoFollowTheStack() throws Exception {
		MFMultiEditor editor = open();
		// a new project, in one file, is dirty until saved in the model's folder
		assertTrue(editor.isDirty());
		editor.doSave(new NullProgressMonitor());
		final List<Integer> properties = new ArrayList<Integer>();
		editor.addPropertyListener((source, property) -> properties.add(property));
		IMFElement domainModel = page(editor, DomainModelEditor.class).getGraphEditorInputElement();
		run(editor, new AddDomainClassCommand("webml"), domainModel);
		assertTrue("the workbench is told: the tab shows *, Save is enabled", properties.contains(IEditorPart.PROP_DIRTY));
		IAction undo = editor.getActionRegistry().getAction(ActionFactory.UNDO.getId());
		IAction redo = editor.getActionRegistry().getAction(ActionFactory.REDO.getId());
		assertTrue(undo.isEnabled());
		assertFalse(redo.isEnabled());
		undo.run();
		flush();
		assertFalse(editor.isDirty());
		assertTrue("Redo follows the undone command", redo.isEnabled());
	}

	/**
	 * The Properties view follows the model as the editor does: a page's check box ticked in the
	 * view, then the editor's Undo and Redo, and the check box shows the model's value each time.
	 */
	@Test
	public void propertiesViewFollowsTheEditorsUndoAndRedo() throws Exception {
		MFMultiEditor editor = openLegacy();
		IMFElement products = editor.getInputModel().getElementById("sv1#page1");
		MFGraphEditor siteView = page(editor, SiteViewEditor.class);
		PropertySheet sheet = (PropertySheet) workbenchPage.showView(IPageLayout.ID_PROP_SHEET);
		try {
			workbenchPage.activate(editor);
			siteView.getGraphicalViewer().setSelection(
					new StructuredSelection(siteView.getGraphicalViewer().getEditPartRegistry().get(products)));
			flush();
			NewBooleanPropertyItem protect = null;
			for (ISection section : ((TabbedPropertySheetPage) sheet.getCurrentPage()).getCurrentTab().getSections()) {
				for (IPropertyItem item : ((MFPropertySection) section).getPropertyItems()) {
					protect = "Protected".equals(item.getLabelText()) ? (NewBooleanPropertyItem) item : protect;
				}
			}
			protect.toggle();
			assertEquals("true", products.valueOf("@protected"));
			editor.getActionRegistry().getAction(ActionFactory.UNDO.getId()).run();
			flush();
			assertEquals("", products.valueOf("@protected"));
			assertFalse("the view shows the undone value", protect.isChecked());
			editor.getActionRegistry().getAction(ActionFactory.REDO.getId()).run();
			flush();
			assertTrue("the view shows the redone value", protect.isChecked());
		} finally {
			// the view, left open, would show the next tests' selections
			workbenchPage.closeAllEditors(false);
			workbenchPage.hideView(sheet);
		}
	}

	/** A dirty editor closed with Don't Save opens again as its files are, its edit gone. */
	@Test
	public void editorClosedWithoutSavingOpensAgainWithoutTheEdit() throws Exception {
		final MFMultiEditor editor = open();
		editor.doSave(new NullProgressMonitor());
		IMFElement added = run(editor, new AddDomainClassCommand("webml"), page(editor, DomainModelEditor.class).getGraphEditorInputElement());
		assertEquals("asked", 1, answeringDialogs("Don't Save", () -> workbenchPage.closeEditor(editor, true)).size());
		MFMultiEditor again = open();
		assertFalse(again.isDirty());
		assertNull(again.getInputModel().getElementById(added.valueOf("@id")));
	}

	@Test
	public void deleteDeletesASelectedClassAfterAsking() throws Exception {
		final MFMultiEditor editor = open();
		DomainModelEditor domainPage = page(editor, DomainModelEditor.class);
		editor.setActiveEditor(domainPage);
		flush();
		IMFElement domainModel = domainPage.getGraphEditorInputElement();
		IMFElement newClass = run(editor, new AddDomainClassCommand("webml"), domainModel);
		domainPage.getGraphicalViewer().setSelection(
				new StructuredSelection(domainPage.getGraphicalViewer().getEditPartRegistry().get(newClass)));
		flush();
		// the Edit menu's and the Delete key's handler, and the diagram's context menu entry
		final IAction delete = editor.getActionRegistry().getAction(ActionFactory.DELETE.getId());
		assertTrue(delete.isEnabled());
		assertTrue(domainPage.getActionRegistry().getAction(ActionFactory.DELETE.getId()).isEnabled());
		List<Object> dialogs = answeringDialogs("OK", delete::run);
		assertEquals("asked first", 1, dialogs.size());
		assertFalse(domainModel.getChildren().contains(newClass));
	}

	@Test
	public void noFileChangedPromptAfterTheEditorsOwnSave() throws Exception {
		MFMultiEditor editor = open();
		run(editor, new AddDomainClassCommand("webml"), page(editor, DomainModelEditor.class).getGraphEditorInputElement());
		PlatformUI.getWorkbench().saveAllEditors(false);
		// what Find Model Problems writes in the project
		if (!project.getFolder(".Temp~").exists()) {
			project.getFolder(".Temp~").create(true, true, null);
		}
		project.getFile(".Temp~/Warnings.xml").create(new ByteArrayInputStream("<Warnings/>".getBytes()), true, null);
		workbenchPage.showView(IPageLayout.ID_PROJECT_EXPLORER);
		flush();
		assertEquals("no question", 0, answeringDialogs("No", () -> workbenchPage.activate(editor)).size());

		// a change from outside is still offered
		Thread.sleep(1100);
		IFile model = project.getFile("Model.wr");
		byte[] content = org.apache.commons.io.IOUtils.toByteArray(model.getContents());
		model.setContents(new ByteArrayInputStream(content), true, false, null);
		workbenchPage.showView(IPageLayout.ID_PROJECT_EXPLORER);
		flush();
		assertEquals(1, answeringDialogs("No", () -> workbenchPage.activate(editor)).size());
	}

	/**
	 * With the editor closed, a model file changed outside the IDE (then File >
	 * Refresh) is read again when the editor opens; the editor's own save keeps its model.
	 */
	@Test
	public void modelChangedOutsideIsReadAgainWhenItOpens() throws Exception {
		MFMultiEditor editor = open();
		IMFElement product = run(editor, new AddDomainClassCommand("webml"), page(editor, DomainModelEditor.class).getGraphEditorInputElement());
		editor.doSave(new NullProgressMonitor());
		assertTrue("its own save keeps the model", editor.getInputModel() == MFPlugin.getDefault().getModel(project.getFile("Model.wr")));
		workbenchPage.closeAllEditors(false);
		for (IFile file : MultiFileProjectSaver.getModelFiles(project, true)) {
			java.nio.file.Path path = file.getLocation().toFile().toPath();
			String text = new String(java.nio.file.Files.readAllBytes(path), StandardCharsets.UTF_8);
			java.nio.file.Files.write(path, text.replace("name=\"" + product.valueOf("@name") + "\"", "name=\"Products\"")
					.getBytes(StandardCharsets.UTF_8));
		}
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		ResourcesPlugin.getWorkspace().checkpoint(false);
		assertEquals("Products", open().getInputModel().getElementById(product.valueOf("@id")).valueOf("@name"));
	}

	@Test
	public void projectPageFillsTheEditorAndAddsAWebView() throws Exception {
		MFMultiEditor editor = open();
		ScrolledForm form = control(workArea(editor.getGraphEditorList().get(0)), ScrolledForm.class, null);
		assertEquals("shop - Web Project", form.getText());
		Composite body = form.getParent();
		assertTrue("the title is as wide as the page", form.getSize().x > body.getSize().x * 9 / 10);
		SashForm panels = control(body, SashForm.class, null);
		assertTrue("the views and dependencies panels have their room", panels.getSize().y > 100);

		final Button addWebView = control(body, Button.class, "Add Web View...");
		List<Object> dialogs = answeringDialogs("Finish",
				() -> addWebView.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event()));
		assertEquals(1, dialogs.size());
		assertTrue(((org.eclipse.jface.wizard.WizardDialog) dialogs.get(0)).getCurrentPage().getWizard() instanceof NewWebViewWizard);
		assertEquals(1, ((IWebProject) editor.getInputModel()).getWebViewList().size());
	}

	/** The project page's Add... of a project of the old nature, its Site View chosen, adds one site view per Finish. */
	@Test
	public void projectPageAddsOneSiteViewPerFinish() throws Exception {
		MFMultiEditor editor = openLegacy();
		IMFElement webModel = ((IWebProject) editor.getInputModel()).getWebModel();
		int before = webModel.selectElements("SiteView").size();
		final Button add = control(workArea(editor.getGraphEditorList().get(0)), Button.class, "Add...");
		assertEquals(1, answeringDialogs("Next >,Finish", () -> add.notifyListeners(SWT.Selection, new Event())).size());
		assertEquals(before + 1, webModel.selectElements("SiteView").size());
	}

	/**
	 * The project page's Dependencies take a web components project (their Add button, the
	 * project chosen, the save and reload they ask for), whose component the web view's palette then offers.
	 */
	@Test
	public void dependenciesTakeAWebComponentsProjectForThePalette() throws Exception {
		IProject cards = ResourcesPlugin.getWorkspace().getRoot().getProject("cards");
		WebComponentsProjectWizard.createProject(ResourcesPlugin.getWorkspace().newProjectDescription("cards"), cards,
				new NullProgressMonitor());
		cards.getFolder("Components/Card").create(true, true, null);
		cards.getFile("Components/Card/Component.xml").create(new ByteArrayInputStream(
				"<Component type='content' label='Card' idPrefix='crd'/>".getBytes(StandardCharsets.UTF_8)), true, null);
		try {
			MFMultiEditor editor = open();
			Button add = control(workArea(editor.getGraphEditorList().get(0)), Button.class, "Add...");
			assertTrue("Add is enabled", add.isEnabled());
			final Display display = Display.getCurrent();
			Runnable answer = new Runnable() {
				@Override
				public void run() {
					for (Shell shell : display.getShells()) {
						if (shell.getData() instanceof org.eclipse.ui.dialogs.SelectionDialog) {
							org.eclipse.swt.widgets.Tree tree = control(shell, org.eclipse.swt.widgets.Tree.class, null);
							for (org.eclipse.swt.widgets.TreeItem root : tree.getItems()) {
								for (org.eclipse.swt.widgets.TreeItem item : root.getItems()) {
									if ("cards".equals(item.getData())) {
										tree.setSelection(item);
										Event selected = new Event();
										selected.item = item;
										tree.notifyListeners(SWT.Selection, selected);
									}
								}
							}
							control(shell, Button.class, "OK").notifyListeners(SWT.Selection, new Event());
						} else if (shell.getData() instanceof org.eclipse.jface.dialogs.MessageDialog) {
							control(shell, Button.class, "Yes").notifyListeners(SWT.Selection, new Event());
						}
					}
					display.timerExec(200, this);
				}
			};
			display.timerExec(200, answer);
			try {
				add.notifyListeners(SWT.Selection, new Event());
				for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
						&& !(workbenchPage.getActiveEditor() instanceof MFMultiEditor && workbenchPage.getActiveEditor() != editor);) {
					flush();
					Thread.sleep(50);
				}
			} finally {
				display.timerExec(-1, answer);
			}
			editor = (MFMultiEditor) workbenchPage.getActiveEditor();
			IWebProject root = (IWebProject) editor.getInputModel();
			assertEquals("cards", root.getReferencedProjectList().get(0).valueOf("@name"));
			IMFElement webView = run(editor, new AddWebViewCommand(root.getWebModel(), named("Web"), editor), root.getWebModel());
			List<String> tools = new ArrayList<String>();
			for (org.eclipse.gef.palette.PaletteContainer drawer : ((WebViewEditor) editor.getEditor(webView)).getDynamicPaletteContainers()) {
				for (Object entry : drawer.getChildren()) {
					tools.add(((org.eclipse.gef.palette.PaletteEntry) entry).getLabel());
				}
			}
			assertTrue(tools.toString(), tools.contains("Card"));
		} finally {
			cards.delete(true, true, null);
		}
	}

	@Test
	public void definitionsPageAddButtonAddsAnActionDefinitionItLists() throws Exception {
		// the Outline view, as the perspective shows it
		org.eclipse.ui.IViewPart outline = workbenchPage.showView(IPageLayout.ID_OUTLINE);
		try {
			addsAnActionDefinition();
		} finally {
			workbenchPage.hideView(outline);
		}
	}

	private void addsAnActionDefinition() throws Exception {
		MFMultiEditor editor = open();
		IWebProject root = (IWebProject) editor.getInputModel();
		DefinitionsEditor definitionsPage = (DefinitionsEditor) editor.getEditor(root.getActionDefinitionsBag());
		editor.setActiveEditor(definitionsPage);
		flush();
		assertNotNull("the page's outline", definitionsPage.getOutlinePage());
		Composite body = workArea(definitionsPage);
		Button add = control(body, Button.class, "Add Action Definition");
		add.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		flush();
		List<IMFElement> definitions = new ArrayList<IMFElement>(root.getElementsByQualifiedName(IActionDefinition.QUALIFIED_NAME));
		assertEquals(1, definitions.size());
		// its name is typed in place, over its row of the list
		org.eclipse.swt.widgets.Text name = null;
		for (Shell shell : Display.getCurrent().getShells()) {
			if (shell.getParent() != null && shell.getChildren().length == 1
					&& shell.getChildren()[0] instanceof org.eclipse.swt.widgets.Text) {
				name = (org.eclipse.swt.widgets.Text) shell.getChildren()[0];
			}
		}
		assertNotNull(name);
		name.setText("Checkout");
		name.notifyListeners(SWT.FocusOut, new org.eclipse.swt.widgets.Event());
		flush();
		assertEquals("Checkout", definitions.get(0).valueOf("@name"));
		assertEquals("listed", 1, visibleTable(body).getItemCount());

		// the outline's context menu offers the page's actions for the tree
		org.eclipse.gef.ContextMenuProvider outlineMenu = (org.eclipse.gef.ContextMenuProvider) definitionsPage.getOutlinePage()
				.getViewer().getContextMenu();
		outlineMenu.menuAboutToShow(outlineMenu);
		List<String> texts = new ArrayList<String>();
		collectTexts(outlineMenu, texts);
		assertTrue(texts.toString(), texts.contains("Expand All"));
	}

	private static Table visibleTable(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Table && child.isVisible()) {
				return (Table) child;
			}
			Table found = child instanceof Composite && child.isVisible() ? visibleTable((Composite) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The list's Add button adds an action definition while the Outline view never showed the page. */
	@Test
	public void definitionsPageAddButtonAddsAnActionDefinitionWithTheOutlineClosed() throws Exception {
		org.eclipse.ui.IViewPart outline = workbenchPage.findView(IPageLayout.ID_OUTLINE);
		if (outline != null) {
			workbenchPage.hideView(outline);
		}
		MFMultiEditor editor = open();
		IWebProject root = (IWebProject) editor.getInputModel();
		DefinitionsEditor definitionsPage = (DefinitionsEditor) editor.getEditor(root.getActionDefinitionsBag());
		editor.setActiveEditor(definitionsPage);
		flush();
		control(workArea(definitionsPage), Button.class, "Add Action Definition").notifyListeners(SWT.Selection, new Event());
		flush();
		assertEquals(1, root.getElementsByQualifiedName(IActionDefinition.QUALIFIED_NAME).size());
	}

	/** A new action definition (its input, success and error ports), shown on the action definitions page. */
	private static DefinitionsEditor showNewActionDefinition(MFMultiEditor editor) {
		IWebProject root = (IWebProject) editor.getInputModel();
		DefinitionsEditor page = (DefinitionsEditor) editor.getEditor(root.getActionDefinitionsBag());
		editor.setActiveEditor(page);
		flush();
		AddActionDefinitionCommand command = new AddActionDefinitionCommand("webml");
		command.setSelection(Collections.singletonList(root.getActionDefinitionsBag()));
		command.setEditor(page);
		editor.getCommandStack().execute(command);
		page.changeInput(root.getElementsByQualifiedName(IActionDefinition.QUALIFIED_NAME).iterator().next());
		flush();
		return page;
	}

	/** The port definitions of an action definition are drawn (their image box, 50 pixels high). */
	@Test
	public void actionDefinitionDrawsItsPortDefinitions() throws Exception {
		DefinitionsEditor page = showNewActionDefinition(open());
		List<IMFElement> ports = new ArrayList<IMFElement>();
		for (IMFElement child : page.getGraphEditorInputElement().getChildren()) {
			if (child instanceof IPortDefinition) {
				ports.add(child);
				assertTrue(child.getQualifiedName(), bounds(page, child).height >= 50);
			}
		}
		assertEquals(3, ports.size());
	}

	/** The context menu of a port definition offers Collect Parameters... (once). */
	@Test
	public void portDefinitionMenuOffersCollectParameters() throws Exception {
		DefinitionsEditor page = showNewActionDefinition(open());
		IMFElement success = page.getGraphEditorInputElement().selectSingleElement("SuccessPortDefinition");
		page.getGraphicalViewer().setSelection(new StructuredSelection(page.getGraphicalViewer().getEditPartRegistry().get(success)));
		flush();
		org.eclipse.gef.ContextMenuProvider menu = (org.eclipse.gef.ContextMenuProvider) page.getGraphicalViewer().getContextMenu();
		menu.menuAboutToShow(menu);
		List<String> texts = new ArrayList<String>();
		collectTexts(menu, texts);
		assertEquals(texts.toString(), 1, Collections.frequency(texts, "Collect Parameters..."));
	}

	/**
	 * A Generic action definition's palette shows the drawers its factory's tester allows: one Port
	 * Definitions drawer, none emptied of its tools (View Containers, Module).
	 */
	@Test
	public void actionDefinitionPaletteShowsTheDrawersItsTesterAllows() throws Exception {
		DefinitionsEditor page = showNewActionDefinition(open());
		List<String> drawers = new ArrayList<String>();
		for (Object part : page.getEditDomain().getPaletteViewer().getContents().getChildren()) {
			if (((EditPart) part).getModel() instanceof org.eclipse.gef.palette.PaletteDrawer) {
				drawers.add(((org.eclipse.gef.palette.PaletteDrawer) ((EditPart) part).getModel()).getLabel());
			}
		}
		assertEquals(Arrays.asList("Port Definitions", "Action", "Flows", "Events"), drawers);
	}

	/**
	 * The open action definition deleted by the page's Delete on its row of the Outline (as the list's Remove
	 * runs it) puts the page back on the action definitions; Undo brings the definition back, Redo deletes it again.
	 */
	@Test
	public void deletingTheOpenActionDefinitionShowsTheActionDefinitions() throws Exception {
		org.eclipse.ui.IViewPart outline = workbenchPage.showView(IPageLayout.ID_OUTLINE);
		try {
			MFMultiEditor editor = open();
			DefinitionsEditor page = showNewActionDefinition(editor);
			IMFElement definition = page.getGraphEditorInputElement();
			IMFElement parent = definition.getParentElement();
			IMFElement bag = ((IWebProject) editor.getInputModel()).getActionDefinitionsBag();
			com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction delete = (com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction) page
					.getActionRegistry().getAction(ActionFactory.DELETE.getId());
			delete.setSelection(new StructuredSelection(page.getOutlinePage().getViewer().getEditPartRegistry().get(definition)));
			assertEquals("asked first", 1, answeringDialogs("OK", delete::run).size());
			assertNull(definition.getParentElement());
			assertEquals("back on the definitions", bag, page.getGraphEditorInputElement());
			assertNull("off the Outline", page.getOutlinePage().getViewer().getEditPartRegistry().get(definition));
			editor.getCommandStack().undo();
			flush();
			assertEquals(parent, definition.getParentElement());
			editor.getCommandStack().redo();
			flush();
			assertNull(definition.getParentElement());
			assertEquals(bag, page.getGraphEditorInputElement());
		} finally {
			workbenchPage.hideView(outline);
		}
	}

	@Test
	public void contextMenuOffersTheEditorsAndThePluginsActions() throws Exception {
		MFMultiEditor editor = open();
		DomainModelEditor domainPage = page(editor, DomainModelEditor.class);
		editor.setActiveEditor(domainPage);
		flush();
		IMFElement newClass = run(editor, new AddDomainClassCommand("webml"), domainPage.getGraphEditorInputElement());
		EditPart part = (EditPart) domainPage.getGraphicalViewer().getEditPartRegistry().get(newClass);
		domainPage.getGraphicalViewer().setSelection(new StructuredSelection(part));
		flush();
		org.eclipse.gef.ContextMenuProvider menu = (org.eclipse.gef.ContextMenuProvider) domainPage.getGraphicalViewer().getContextMenu();
		menu.menuAboutToShow(menu);
		List<String> texts = new ArrayList<String>();
		collectTexts(menu, texts);
		assertTrue(texts.toString(), texts.contains("Delete"));
		assertTrue("the editor's own", texts.contains("Add Attribute"));
		assertTrue("a plug-in's", texts.contains("Edit Domain Class..."));
	}

	/**
	 * The attribute that the context menu's Edit Domain Class dialog adds is saved with its class's id before
	 * its own, as the editor's Add Attribute makes it (the file read back, the cache dropped); an attribute dragged
	 * within its class changes its order.
	 */
	@Test
	public void editDomainClassDialogAddsAnAttributeUnderItsClassId() throws Exception {
		MFMultiEditor editor = open();
		DomainModelEditor domainPage = page(editor, DomainModelEditor.class);
		editor.setActiveEditor(domainPage);
		flush();
		IMFElement product = run(editor, new AddDomainClassCommand("webml"), domainPage.getGraphEditorInputElement());
		int attributes = product.selectElements("Attribute").size();
		domainPage.getGraphicalViewer().setSelection(
				new StructuredSelection(domainPage.getGraphicalViewer().getEditPartRegistry().get(product)));
		flush();
		org.eclipse.gef.ContextMenuProvider menu = (org.eclipse.gef.ContextMenuProvider) domainPage.getGraphicalViewer().getContextMenu();
		menu.menuAboutToShow(menu);
		for (IContributionItem item : menu.getItems()) {
			if (item instanceof ActionContributionItem && "Edit Domain Class...".equals(((ActionContributionItem) item).getAction().getText())) {
				assertEquals(1, answeringDialogs("Add,OK", ((ActionContributionItem) item).getAction()::run).size());
			}
		}
		// the last attribute dragged onto its class's title, above the first, comes first in its order
		String[] order = product.valueOf("@attributeOrder").split(" ");
		IMFElement last = product.getElementById(order[order.length - 1]);
		drag(domainPage, bounds(domainPage, last).getCenter(), bounds(domainPage, product).getTop().translate(0, 5));
		String classId = product.valueOf("@id");
		IMFElement again = reopen(editor, project.getFile("Model.wr")).getInputModel().getElementById(classId);
		assertEquals(attributes + 1, again.selectElements("Attribute").size());
		assertEquals(last.valueOf("@id"), again.valueOf("@attributeOrder").split(" ")[0]);
		for (String id : again.valueOf("@attributeOrder").split(" ")) {
			assertTrue(id, id.startsWith(classId + "#") && again.getElementById(id) != null);
		}
	}

	@Test
	public void webViewPaletteDrawsANavigationFlowTheSavedModelKeeps() throws Exception {
		MFMultiEditor editor = open();
		IWebProject root = (IWebProject) editor.getInputModel();
		IMFElement webView = run(editor, new AddWebViewCommand(root.getWebModel(), named("Web"), editor), root.getWebModel());
		WebViewEditor webViewPage = (WebViewEditor) editor.getEditor(webView);
		editor.setActiveEditor(webViewPage);
		flush();
		IMFElement first = run(editor, new AddPageCommand("webml"), webView);
		IMFElement second = run(editor, new AddPageCommand("webml"), webView, new Point(300, 40));
		draw(webViewPage, "Navigation Flow", first, second);
		List<IMFElement> flows = new ArrayList<IMFElement>(root.getElementsByQualifiedName(INavigationFlow.QUALIFIED_NAME));
		assertEquals(1, flows.size());
		assertNotNull("drawn", webViewPage.getGraphicalViewer().getEditPartRegistry().get(flows.get(0)));

		IWebProject again = (IWebProject) reopen(editor, project.getFile("Model.wr")).getInputModel();
		flows = new ArrayList<IMFElement>(again.getElementsByQualifiedName(INavigationFlow.QUALIFIED_NAME));
		assertEquals(1, flows.size());
		assertEquals(second.valueOf("@id"), ((INavigationFlow) flows.get(0)).getTargetElement().valueOf("@id"));
	}

	/**
	 * The flow's new event dragged with the pointer on the band around its form's border (where only events
	 * are hit) moves along the form's edge, and dragged onto the border of another form moves there with its flow.
	 */
	@Test
	public void legacySiteViewDrawsANavigationFlowFromAForm() throws Exception {
		MFMultiEditor editor = openLegacy("", "<Form id=\"sv1#page1#frm1\" name=\"Search\" gr:x=\"10\" gr:y=\"30\"/>"
				+ "<Form id=\"sv1#page1#frm2\" name=\"Other\" gr:x=\"150\" gr:y=\"30\"/>");
		SiteViewEditor siteViewPage = page(editor, SiteViewEditor.class);
		IMFElement form = editor.getInputModel().getElementById("sv1#page1#frm1");
		draw(siteViewPage, "Navigation Flow", form, editor.getInputModel().getElementById("sv1#page2"));
		IMFElement drawn = ((IViewComponent) form).getEventList().get(0);
		Rectangle box = bounds(siteViewPage, form);
		drag(siteViewPage, bounds(siteViewPage, drawn).getCenter(), new Point(box.x + 2, box.y + box.height / 2));
		assertEquals("moved to the form's left side", "3", drawn.valueOf("@gr:side"));
		box = bounds(siteViewPage, editor.getInputModel().getElementById("sv1#page1#frm2"));
		drag(siteViewPage, bounds(siteViewPage, drawn).getCenter(), new Point(box.x + 2, box.y + box.height / 2));

		IViewComponent again = (IViewComponent) reopen(editor, legacy.getFile("Model.wr")).getInputModel()
				.getElementById("sv1#page1#frm2");
		assertEquals("the flow leaves the other form's event", 1, again.getEventList().size());
		IOnSelectEvent event = (IOnSelectEvent) again.getEventList().get(0);
		assertEquals("sv1#page2", event.getOutgoingNavigationFlowList().get(0).getTargetElement().valueOf("@id"));
	}

	/**
	 * The source handle of a selected navigation flow dragged, in a viewer grown scroll bars, over the empty
	 * canvas (not for good: failed after ten seconds) and dropped on the Products page hangs the flow on a new event of
	 * the page (ReconnectNavigationFlowSourceCommand.prepareNewParentElement); Undo hangs it back on the form's event.
	 * Its id then begins with the new event's; dropped on the form its event stands on, nothing changes.
	 */
	@Test
	public void legacySiteViewFlowsSourceDraggedOntoAPageHangsOnANewEventOfIt() throws Exception {
		MFMultiEditor editor = openLegacy();
		SiteViewEditor siteViewPage = page(editor, SiteViewEditor.class);
		IMFElement form = editor.getInputModel().getElementById("sv1#page1#frm1");
		IMFElement products = editor.getInputModel().getElementById("sv1#page1");
		draw(siteViewPage, "Navigation Flow", form, editor.getInputModel().getElementById("sv1#page2"));
		IMFElement onSelect = ((IViewComponent) form).getEventList().get(0);
		INavigationFlow flow = ((IOnSelectEvent) onSelect).getOutgoingNavigationFlowList().get(0);
		// dropped on its event's own form, the source stays (no second event)
		org.eclipse.gef.requests.ReconnectRequest ownForm = new org.eclipse.gef.requests.ReconnectRequest(
				org.eclipse.gef.RequestConstants.REQ_RECONNECT_SOURCE);
		ownForm.setConnectionEditPart((org.eclipse.gef.ConnectionEditPart) siteViewPage.getGraphicalViewer().getEditPartRegistry().get(flow));
		ownForm.setTargetEditPart((EditPart) siteViewPage.getGraphicalViewer().getEditPartRegistry().get(form));
		Command refused = ownForm.getTarget().getCommand(ownForm);
		assertTrue(refused == null || !refused.canExecute());
		org.eclipse.draw2d.Connection line = (org.eclipse.draw2d.Connection) ((GraphicalEditPart) siteViewPage
				.getGraphicalViewer().getEditPartRegistry().get(flow)).getFigure();
		siteViewPage.getGraphicalViewer().select((EditPart) siteViewPage.getGraphicalViewer().getEditPartRegistry().get(flow));
		org.eclipse.draw2d.FigureCanvas canvas = (org.eclipse.draw2d.FigureCanvas) siteViewPage.getGraphicalViewer().getControl();
		canvas.setSize(300, 250);
		flush();
		Point handle = line.getPoints().getFirstPoint();
		line.translateToAbsolute(handle);
		final long[] late = { System.currentTimeMillis() + 10000, 0 };
		org.eclipse.draw2d.LayoutListener watch = new org.eclipse.draw2d.LayoutListener.Stub() {
			@Override
			public void postLayout(org.eclipse.draw2d.IFigure container) {
				if (System.currentTimeMillis() > late[0] && late[1]++ == 0) {
					throw new IllegalStateException("the diagram is still being laid out");
				}
			}
		};
		line.addLayoutListener(watch);
		try {
			// the page's body left of the form
			Point drop = bounds(siteViewPage, products).getBottomLeft().translate(10, -15);
			List<Point> path = Arrays.asList(handle, new Point(290, 240), new Point(295, 245), drop);
			for (int i = 0; i < path.size(); i++) {
				Event mouse = new Event();
				mouse.widget = canvas;
				mouse.x = path.get(i).x;
				mouse.y = path.get(i).y;
				mouse.button = 1;
				if (i == 0) {
					siteViewPage.getEditDomain().mouseMove(new MouseEvent(mouse), siteViewPage.getGraphicalViewer());
					siteViewPage.getEditDomain().mouseDown(new MouseEvent(mouse), siteViewPage.getGraphicalViewer());
				} else {
					mouse.stateMask = SWT.BUTTON1;
					siteViewPage.getEditDomain().mouseDrag(new MouseEvent(mouse), siteViewPage.getGraphicalViewer());
				}
				flush();
				if (i == path.size() - 1) {
					siteViewPage.getEditDomain().mouseUp(new MouseEvent(mouse), siteViewPage.getGraphicalViewer());
					flush();
				}
			}
		} finally {
			line.removeLayoutListener(watch);
		}
		assertEquals("layouts after ten seconds", 0, late[1]);
		// the flow goes under the page's new event with an id of its place, as the opening's check wants
		assertNotNull(products.selectSingleElement("Events/OnSelectEvent/NavigationFlow[@to='sv1#page2']"));
		assertAlignedIds(editor.getInputModel(), legacy);
		editor.getCommandStack().undo();
		flush();
		assertEquals(onSelect, flow.getParentElement());
	}

	/**
	 * A Form of the palette on a site view's empty page lands at the top left of the page's
	 * body, below its title (WebViewXYLayoutEditPolicy.updateCreateRequest); the next one lands where it is dropped.
	 */
	@Test
	public void legacySiteViewPaletteFormsLandInThePageBody() throws Exception {
		MFMultiEditor editor = openLegacy();
		SiteViewEditor siteViewPage = page(editor, SiteViewEditor.class);
		IMFElement results = editor.getInputModel().getElementById("sv1#page2");
		PaletteViewer palette = siteViewPage.getEditDomain().getPaletteViewer();
		for (int i = 0; i < 2; i++) {
			Rectangle page = bounds(siteViewPage, results);
			Point drop = page.getBottomRight().translate(-30, -20);
			palette.setActiveTool(entry(palette.getPaletteRoot(), "Form"));
			click(siteViewPage, drop);
			List<IMFElement> forms = results.selectElements("ViewComponents/Form");
			assertEquals(i + 1, forms.size());
			// the figure's box, inside its dead zone (10, 15)
			Point box = bounds(siteViewPage, forms.get(i)).getTopLeft().translate(10, 15);
			Point expected = i == 0 ? page.getTopLeft().translate(PanelFigure.LEFT_INSETS + 10, PanelFigure.TOP_INSETS + 15) : drop;
			assertTrue("page " + page + ", dropped at " + drop + ": " + box, Math.abs(box.x - expected.x) <= 5 && Math.abs(box.y - expected.y) <= 5);
		}
	}

	/**
	 * The site view's Zoom In and Zoom Out step through the levels its selection handler sets; Insert Space
	 * dragged 100 to the right from left of Results moves Results (not Products) by 100, one undoable step; Products
	 * dragged 3 below Results' top line snaps onto it, as the editor's enableSnapToHelper asks.
	 */
	@Test
	public void legacySiteViewZoomsInsertsSpaceAndSnaps() throws Exception {
		MFMultiEditor editor = openLegacy();
		SiteViewEditor siteViewPage = page(editor, SiteViewEditor.class);
		IMFElement products = editor.getInputModel().getElementById("sv1#page1");
		IMFElement results = editor.getInputModel().getElementById("sv1#page2");
		PaletteViewer palette = siteViewPage.getEditDomain().getPaletteViewer();
		palette.setActiveTool(entry(palette.getPaletteRoot(), "Zoom In"));
		assertEquals(1.5, siteViewPage.getGraphicalViewer().getZoomManager().getZoom(), 0.0);
		palette.setActiveTool(entry(palette.getPaletteRoot(), "Zoom Out"));
		assertEquals(1.0, siteViewPage.getGraphicalViewer().getZoomManager().getZoom(), 0.0);
		palette.setActiveTool(entry(palette.getPaletteRoot(), "Insert Space"));
		Point start = bounds(siteViewPage, results).getTopLeft().translate(-20, 10);
		drag(siteViewPage, start, start.getTranslated(100, 8));
		assertEquals("430 25 30 25", results.valueOf("@gr:x") + " " + results.valueOf("@gr:y") + " "
				+ products.valueOf("@gr:x") + " " + products.valueOf("@gr:y"));
		editor.getCommandStack().undo();
		assertEquals("330", results.valueOf("@gr:x"));
		flush();
		// the page's box, inside its dead zone (10, 15)
		Point grip = bounds(siteViewPage, products).getTopLeft().translate(30, 25);
		drag(siteViewPage, grip, grip.getTranslated(20, 3));
		assertEquals("50 25", products.valueOf("@gr:x") + " " + products.valueOf("@gr:y"));
	}

	@Test
	public void legacySiteViewPageMenuSetsABreakpoint() throws Exception {
		MFMultiEditor editor = openLegacy();
		SiteViewEditor siteViewPage = page(editor, SiteViewEditor.class);
		IMFElement products = editor.getInputModel().getElementById("sv1#page1");
		siteViewPage.getGraphicalViewer().setSelection(
				new StructuredSelection(siteViewPage.getGraphicalViewer().getEditPartRegistry().get(products)));
		flush();
		org.eclipse.gef.ContextMenuProvider menu = (org.eclipse.gef.ContextMenuProvider) siteViewPage.getGraphicalViewer()
				.getContextMenu();
		menu.menuAboutToShow(menu);
		MenuManager breakpoints = null;
		for (IContributionItem item : menu.getItems()) {
			if (item instanceof MenuManager && "Breakpoints".equals(((MenuManager) item).getMenuText())) {
				breakpoints = (MenuManager) item;
			}
		}
		assertNotNull("the page's Breakpoints menu", breakpoints);
		((ActionContributionItem) breakpoints.getItems()[0]).getAction().run();
		IBreakpoint[] set = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("web.debugModel");
		try {
			assertEquals(1, set.length);
			assertEquals(products.getXPath(), ((WebBreakpoint) set[0]).getLocation());
			// a flow tool's pointer over the empty canvas of a viewer grown scroll bars leaves the diagram laid out
			// (not for good: failed after ten seconds); the page's bookmark still stands at the page, also after scrolling
			org.eclipse.draw2d.FigureCanvas canvas = (org.eclipse.draw2d.FigureCanvas) siteViewPage.getGraphicalViewer().getControl();
			org.eclipse.draw2d.IFigure layer = ((org.eclipse.gef.editparts.LayerManager) siteViewPage.getGraphicalViewer()
					.getRootEditPart()).getLayer(com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer.LAYER_ID);
			canvas.setSize(200, 150);
			flush();
			final long[] late = { System.currentTimeMillis() + 10000, 0 };
			org.eclipse.draw2d.LayoutListener watch = new org.eclipse.draw2d.LayoutListener.Stub() {
				@Override
				public void postLayout(org.eclipse.draw2d.IFigure container) {
					if (System.currentTimeMillis() > late[0] && late[1]++ == 0) {
						throw new IllegalStateException("the diagram is still being laid out");
					}
				}
			};
			layer.addLayoutListener(watch);
			try {
				PaletteViewer palette = siteViewPage.getEditDomain().getPaletteViewer();
				palette.setActiveTool(entry(palette.getPaletteRoot(), "Navigation Flow"));
				click(siteViewPage, bounds(siteViewPage, editor.getInputModel().getElementById("sv1#page1#frm1")).getCenter());
				for (Point at : Arrays.asList(new Point(190, 140), new Point(195, 145), new Point(100, 100))) {
					Event move = new Event();
					move.widget = canvas;
					move.x = at.x;
					move.y = at.y;
					siteViewPage.getEditDomain().mouseMove(new MouseEvent(move), siteViewPage.getGraphicalViewer());
					flush();
				}
			} finally {
				layer.removeLayoutListener(watch);
			}
			assertEquals("layouts after ten seconds", 0, late[1]);
			canvas.scrollTo(40, 30);
			flush();
			int covering = 0;
			int bullets = 0;
			for (Map.Entry<org.eclipse.draw2d.IFigure, Rectangle> mark : marks(siteViewPage, products).entrySet()) {
				Rectangle at = mark.getValue();
				if (mark.getKey() instanceof com.cyderex.ide.ui.figures.WebMLDebugLocationBorderFigure) {
					assertEquals(bounds(siteViewPage, products).getTopLeft(), at.getTopLeft());
					covering++;
				} else if (!at.isEmpty()) {
					// the breakpoint's bullets stand in a row on the page's top left corner
					assertEquals(bounds(siteViewPage, products).y, at.bottom());
					bullets++;
				}
			}
			assertEquals(1, covering);
			assertTrue("the page's breakpoint shows no bullet", bullets > 0);
			DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(set, true);
			flush();
			for (Object mark : layer.getChildren()) {
				assertTrue("a bullet left by the removed breakpoint: " + mark, mark instanceof com.cyderex.ide.ui.figures.WebMLDebugLocationBorderFigure
						|| ((org.eclipse.draw2d.IFigure) mark).getBounds().isEmpty());
			}
		} finally {
			DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(set, true);
		}
	}

	/** The debug location marks of the element's figure in the page, in the layer's order, with their absolute bounds. */
	private static Map<org.eclipse.draw2d.IFigure, Rectangle> marks(MFGraphEditor page, IMFElement owner) {
		Map<org.eclipse.draw2d.IFigure, Rectangle> marks = new java.util.LinkedHashMap<org.eclipse.draw2d.IFigure, Rectangle>();
		for (Object mark : ((org.eclipse.gef.editparts.LayerManager) page.getGraphicalViewer().getRootEditPart())
				.getLayer(com.cyderex.commons.mf.ui.editors.MFDebugLocationLayer.LAYER_ID).getChildren()) {
			if (((AbstractMFBookmarkLayer.AbstractMFBookmarkFigure) mark).getOwner().getModel() == owner) {
				Rectangle at = ((org.eclipse.draw2d.IFigure) mark).getBounds().getCopy();
				((org.eclipse.draw2d.IFigure) mark).translateToAbsolute(at);
				marks.put((org.eclipse.draw2d.IFigure) mark, at);
			}
		}
		return marks;
	}

	/** The action of the text in the page's context menu (or a sub menu) with the elements selected; null if not offered. */
	private static IAction menuAction(MFGraphEditor page, String text, IMFElement... elements) {
		List<Object> parts = new ArrayList<Object>();
		for (IMFElement element : elements) {
			parts.add(page.getGraphicalViewer().getEditPartRegistry().get(element));
		}
		page.getGraphicalViewer().setSelection(new StructuredSelection(parts));
		flush();
		org.eclipse.gef.ContextMenuProvider menu = (org.eclipse.gef.ContextMenuProvider) page.getGraphicalViewer().getContextMenu();
		menu.menuAboutToShow(menu);
		return menuAction(menu, text);
	}

	private static IAction menuAction(MenuManager menu, String text) {
		for (IContributionItem item : menu.getItems()) {
			IAction found = item instanceof MenuManager ? menuAction((MenuManager) item, text)
					: item instanceof ActionContributionItem ? ((ActionContributionItem) item).getAction() : null;
			if (found != null && (item instanceof MenuManager || text.equals(found.getText().replace("&", "")))) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Runs the runnable while a timer answers its tree dialog: each element chosen in turn in the tree, whether OK was
	 * then enabled noted, then OK pressed (the dialog closed when it is not enabled).
	 */
	private static List<Object> choosingInTheTree(Runnable runnable, Object... elements) {
		final Display display = Display.getCurrent();
		final List<Object> okEnabled = new ArrayList<Object>();
		Runnable answer = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					org.eclipse.swt.widgets.Tree tree = shell.isVisible() && shell.getParent() != null ? control(shell,
							org.eclipse.swt.widgets.Tree.class, null) : null;
					if (tree != null && okEnabled.isEmpty()) {
						Button ok = control(shell, Button.class, "OK");
						for (Object element : elements) {
							org.eclipse.swt.widgets.TreeItem item = item(tree.getItems(), element);
							if (item == null) {
								okEnabled.add("not in the tree: " + element);
								break;
							}
							tree.setSelection(item);
							Event selected = new Event();
							selected.item = item;
							tree.notifyListeners(SWT.Selection, selected);
							okEnabled.add(ok.isEnabled());
						}
						if (ok.isEnabled() && okEnabled.get(okEnabled.size() - 1) == Boolean.TRUE) {
							ok.notifyListeners(SWT.Selection, new Event());
						} else {
							shell.close();
						}
					}
				}
				display.timerExec(200, this);
			}
		};
		display.timerExec(200, answer);
		try {
			runnable.run();
			flush();
		} finally {
			display.timerExec(-1, answer);
		}
		return okEnabled;
	}

	private static org.eclipse.swt.widgets.TreeItem item(org.eclipse.swt.widgets.TreeItem[] items, Object element) {
		for (org.eclipse.swt.widgets.TreeItem item : items) {
			org.eclipse.swt.widgets.TreeItem found = element.equals(item.getData()) ? item : item(item.getItems(), element);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A class of two attributes, for the legacy project's domain model. */
	private static final String BOOKS = "<DomainModel><Class id=\"cls1\" name=\"Book\"><Attribute id=\"cls1#att1\" name=\"title\" "
			+ "type=\"string\"/><Attribute id=\"cls1#att2\" name=\"price\" type=\"decimal\"/></Class></DomainModel>";

	/** The legacy project with an action definition holding the operations given, its diagram shown as a double-click shows it. */
	private MFGraphEditor openAction(String operations) throws Exception {
		MFMultiEditor editor = openLegacy("", BOOKS, "<ModuleView id=\"tlads0\" name=\"Actions\" definitionsBagType="
				+ "\"temp:ActionDefinitionsBag\"><ActionDefinition id=\"tlads0#ad1\" name=\"Run\"><Operations>" + operations
				+ "</Operations></ActionDefinition></ModuleView>");
		MFGraphEditor definitions = editor.getEditor(((IWebProject) editor.getInputModel()).getActionDefinitionsBag());
		editor.setActiveEditor(definitions);
		flush();
		Table table = visibleTable(workArea(definitions));
		Event row = new Event();
		row.item = table.getItem(0);
		table.setSelection(0);
		table.notifyListeners(SWT.Selection, row);
		table.notifyListeners(SWT.DefaultSelection, row);
		flush();
		return definitions;
	}

	/**
	 * Runs the runnable while a timer hands each dialog it opens, once, to the answer (the dialog left open is closed),
	 * until a second and a half after the last one (at most 30 s when none comes).
	 */
	private static void answering(Runnable runnable, java.util.function.Consumer<Shell> answer) {
		final Display display = Display.getCurrent();
		// the shells open now are none of its dialogs (a dialog may have no parent: no shell was active)
		final List<Shell> answered = new ArrayList<Shell>(Arrays.asList(display.getShells()));
		final long[] last = { System.currentTimeMillis() + 30000 };
		Runnable timer = new Runnable() {
			@Override
			public void run() {
				display.timerExec(200, this);
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.isVisible() && !answered.contains(shell)) {
						answered.add(shell);
						try {
							answer.accept(shell);
						} finally {
							if (!shell.isDisposed()) {
								shell.close();
							}
							last[0] = System.currentTimeMillis() + 1500;
						}
					}
				}
			}
		};
		display.timerExec(200, timer);
		try {
			runnable.run();
			while (System.currentTimeMillis() < last[0]) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} finally {
			display.timerExec(-1, timer);
		}
	}

	/** Sets the text of the dialog's first editable text field (a plain or a styled one), as typed. */
	private static boolean type(Composite parent, String value) {
		for (Control child : parent.getChildren()) {
			if (child instanceof org.eclipse.swt.widgets.Text && ((org.eclipse.swt.widgets.Text) child).getEditable()) {
				((org.eclipse.swt.widgets.Text) child).setText(value);
				child.notifyListeners(SWT.KeyUp, new Event()); // the last key released
				return true;
			}
			if (child instanceof org.eclipse.swt.custom.StyledText && ((org.eclipse.swt.custom.StyledText) child).getEditable()) {
				((org.eclipse.swt.custom.StyledText) child).setText(value);
				return true;
			}
			if (child instanceof Composite && type((Composite) child, value)) {
				return true;
			}
		}
		return false;
	}

	private static void press(Shell shell, String... buttons) {
		for (String text : buttons) {
			control(shell, Button.class, text).notifyListeners(SWT.Selection, new Event());
		}
	}

	/** The first control of the type shown under the parent. */
	private static <T extends Control> T shown(Composite parent, Class<T> type) {
		for (Control child : parent.getChildren()) {
			T found = !child.isVisible() ? null : type.isInstance(child) ? type.cast(child)
					: child instanceof Composite ? shown((Composite) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The item of the dialog's tree (of its page shown) with the text, ticked or selected as a user does. */
	private static void choose(Shell shell, String text, boolean tick) {
		org.eclipse.swt.widgets.Tree tree = shown(shell, org.eclipse.swt.widgets.Tree.class);
		Event event = new Event();
		for (org.eclipse.swt.widgets.TreeItem item : tree.getItems()) {
			event.item = text.equals(item.getText()) ? item : event.item;
		}
		if (tick) {
			((org.eclipse.swt.widgets.TreeItem) event.item).setChecked(true);
			event.detail = SWT.CHECK;
		} else {
			tree.setSelection((org.eclipse.swt.widgets.TreeItem) event.item);
		}
		tree.notifyListeners(SWT.Selection, event);
	}

	/**
	 * Field Wizard... of a Form's context menu binds the form to the class chosen and makes a field of
	 * each attribute (the built-in Form declares the domain-class property the wizard reads); the saved model keeps them.
	 */
	@Test
	public void fieldWizardBindsAFormToAClassWithAFieldPerAttribute() throws Exception {
		MFMultiEditor editor = openLegacy("", BOOKS, "");
		IMFElement form = editor.getInputModel().getElementById("sv1#page1#frm1");
		IAction wizard = menuAction(page(editor, SiteViewEditor.class), "Field Wizard...", form);
		answering(wizard::run, shell -> {
			choose(shell, "Book", false);
			press(shell, "Next >", "Finish");
		});
		IMFElement again = reopen(editor, legacy.getFile("Model.wr")).getInputModel().getElementById("sv1#page1#frm1");
		assertEquals("cls1", again.valueOf("@dataBinding"));
		assertEquals("cls1#att1 cls1#att2", again.valueOf("Field[1]/@attribute") + " " + again.valueOf("Field[2]/@attribute"));
	}

	/**
	 * A double-click on a Form in the site view's diagram opens its class chooser (the built-in Form names the
	 * data binding's double-click handler); the chooser's view-mode button shows the classes inside their packages, where
	 * a package keeps OK disabled and a class of it is chosen.
	 */
	@Test
	public void formDoubleClickChoosesItsClassInsideItsPackage() throws Exception {
		MFMultiEditor editor = openLegacy("", "<DomainModel><Package id=\"pkg1\" name=\"Shop\"><Class id=\"pkg1#cls1\" name=\"Book\"/>"
				+ "</Package></DomainModel>", "");
		IMFElement form = editor.getInputModel().getElementById("sv1#page1#frm1");
		EditPart part = (EditPart) page(editor, SiteViewEditor.class).getGraphicalViewer().getEditPartRegistry().get(form);
		List<String> seen = new ArrayList<String>();
		answering(() -> part.performRequest(new org.eclipse.gef.Request(org.eclipse.gef.RequestConstants.REQ_OPEN)), shell -> {
			Button showAsTree = control(shell, Button.class, "Show as tree");
			showAsTree.setSelection(true);
			showAsTree.notifyListeners(SWT.Selection, new Event());
			org.eclipse.swt.widgets.Tree tree = shown(shell, org.eclipse.swt.widgets.Tree.class);
			Event event = new Event();
			for (org.eclipse.swt.widgets.TreeItem item : new org.eclipse.swt.widgets.TreeItem[] { tree.getItem(0), tree.getItem(0).getItem(0) }) {
				event.item = item;
				tree.setSelection(item);
				tree.notifyListeners(SWT.Selection, event);
				seen.add(item.getText() + ": OK " + control(shell, Button.class, "OK").isEnabled());
			}
			press(shell, "OK");
		});
		assertEquals(Arrays.asList("Shop: OK false", "Book: OK true"), seen);
		assertEquals("pkg1#cls1", form.valueOf("@dataBinding"));
	}

	/**
	 * A Script's script is edited by a double-click on it (the built-in Script names its text and file);
	 * the saved model keeps its lines, whose "#input" lines are its parameters.
	 */
	@Test
	public void scriptEditedByDoubleClickKeepsItsLinesAndParameters() throws Exception {
		MFGraphEditor definitions = openAction("<Script id=\"tlads0#ad1#scr1\" name=\"Count\"><ScriptText>#input count"
				+ "</ScriptText></Script>");
		IMFElement script = definitions.getGraphEditorInputElement().getElementById("tlads0#ad1#scr1");
		EditPart part = (EditPart) definitions.getGraphicalViewer().getEditPartRegistry().get(script);
		answering(() -> part.performRequest(new org.eclipse.gef.Request(org.eclipse.gef.RequestConstants.REQ_OPEN)), shell -> {
			type(shell, "#input count\n#input limit\nreturn count");
			press(shell, "OK");
		});
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, legacy.getFile("Model.wr"), EDITOR_ID);
		IMFElement again = reopen(editor, legacy.getFile("Model.wr")).getInputModel().getElementById("tlads0#ad1#scr1");
		assertEquals("#input count\n#input limit\nreturn count", again.valueOf("string(ScriptText)"));
		List<String> parameters = new ArrayList<String>();
		for (Object name : LinkHelper.getUnitInputParameters((IParameterHolder) again, null).selectNodes("*/InputParameter/@name")) {
			parameters.add(((org.dom4j.Node) name).getText());
		}
		assertEquals(Arrays.asList("tlads0#ad1#scr1.count", "tlads0#ad1#scr1.limit"), parameters);
	}

	/**
	 * In an action definition the palette's Success Flow and Error Flow draw a chain of built-in operations
	 * (their types accept both flows as targets); a second success flow out of the first Script is refused.
	 */
	@Test
	public void successAndErrorFlowsChainBuiltInOperations() throws Exception {
		MFGraphEditor definitions = openAction("<Script id=\"tlads0#ad1#scr1\" name=\"One\" gr:x=\"30\" gr:y=\"25\"/>"
				+ "<Script id=\"tlads0#ad1#scr2\" name=\"Two\" gr:x=\"230\" gr:y=\"25\"/>"
				+ "<Adapter id=\"tlads0#ad1#adp1\" name=\"Books\" gr:x=\"430\" gr:y=\"25\"/>");
		IMFElement action = definitions.getGraphEditorInputElement();
		IMFElement one = action.getElementById("tlads0#ad1#scr1");
		IMFElement two = action.getElementById("tlads0#ad1#scr2");
		IMFElement books = action.getElementById("tlads0#ad1#adp1");
		draw(definitions, "Success Flow", one, two);
		draw(definitions, "Error Flow", two, books);
		draw(definitions, "Success Flow", one, books);
		assertEquals(1, one.selectElements("SuccessFlow").size());
		assertEquals("tlads0#ad1#scr2", one.valueOf("SuccessFlow/@to"));
		assertEquals("tlads0#ad1#adp1", two.valueOf("ErrorFlow/@to"));
		// a Success Port Definition placed, Two's success flow drawn to it and Two dragged: Two's flows end on
		// the boxes (the figures' borders), not beside them
		org.eclipse.draw2d.FigureCanvas diagram = (org.eclipse.draw2d.FigureCanvas) definitions.getGraphicalViewer().getControl();
		diagram.setSize(900, 400);
		PaletteViewer palette = definitions.getEditDomain().getPaletteViewer();
		palette.setActiveTool(entry(palette.getPaletteRoot(), "Success Port Definition"));
		click(definitions, bounds(definitions, books).getBottomLeft().translate(0, 65));
		palette.setActiveTool(entry(palette.getPaletteRoot(), "Success Flow"));
		click(definitions, bounds(definitions, two).getCenter());
		// the port's image box: 50 pixels square, left, below its 20 pixels high title
		click(definitions, bounds(definitions, action.selectSingleElement("SuccessPortDefinition")).getTopLeft().translate(25, 45));
		definitions.getEditDomain().loadDefaultTool();
		drag(definitions, bounds(definitions, two).getCenter(), bounds(definitions, two).getCenter().translate(60, 120));
		diagram.getLightweightSystem().getUpdateManager().performUpdate();
		for (IMFElement flow : Arrays.<IMFElement> asList(one.selectSingleElement("SuccessFlow"), two.selectSingleElement("ErrorFlow"),
				two.selectSingleElement("SuccessFlow"))) {
			org.eclipse.draw2d.Connection line = (org.eclipse.draw2d.Connection) ((GraphicalEditPart) definitions
					.getGraphicalViewer().getEditPartRegistry().get(flow)).getFigure();
			IMFElement target = action.getElementById(flow.valueOf("@to"));
			for (IMFElement end : Arrays.asList(flow.getParentElement(), target)) {
				org.eclipse.draw2d.IFigure border = ((com.cyderex.commons.mf.ui.figures.IMFFigure) ((GraphicalEditPart) definitions
						.getGraphicalViewer().getEditPartRegistry().get(end)).getFigure()).getFigureForBorder();
				Rectangle box = border.getBounds().getCopy();
				border.translateToAbsolute(box);
				Point at = end == target ? line.getPoints().getLastPoint() : line.getPoints().getFirstPoint();
				line.translateToAbsolute(at);
				assertTrue(at + " on " + box, box.getExpanded(1, 1).contains(at)
						&& !box.getCropped(new org.eclipse.draw2d.geometry.Insets(1)).contains(at));
			}
		}
		// a breakpoint set on the flow (Breakpoints menu) shows its bullets above the middle of the flow's line
		IMFElement flow = one.selectElements("SuccessFlow").get(0);
		menuAction(definitions, "Before execution", flow).run();
		try {
			flush();
			org.eclipse.draw2d.FigureCanvas canvas = (org.eclipse.draw2d.FigureCanvas) definitions.getGraphicalViewer().getControl();
			canvas.getLightweightSystem().getUpdateManager().performUpdate();
			flush();
			org.eclipse.draw2d.Connection line = (org.eclipse.draw2d.Connection) ((GraphicalEditPart) definitions
					.getGraphicalViewer().getEditPartRegistry().get(flow)).getFigure();
			// the flow's tool tip tells its parameter binding
			assertTrue(toolTipTexts(line).toString(), toolTipTexts(line).contains("Automatic Binding"));
			Point middle = line.getPoints().getMidpoint();
			line.translateToAbsolute(middle);
			int bullets = 0;
			for (Map.Entry<org.eclipse.draw2d.IFigure, Rectangle> mark : marks(definitions, flow).entrySet()) {
				Rectangle at = mark.getValue();
				if (mark.getKey() instanceof com.cyderex.ide.ui.figures.WebMLDebugLocationFigure && !at.isEmpty()) {
					assertEquals(new Point(middle.x + bullets++ * at.width, middle.y), at.getBottomLeft());
				}
			}
			assertTrue("the flow's breakpoint shows no bullet", bullets > 0);
			// from the project page, the definitions page listing them, going to the breakpoint shows Run there
			// and selects the flow
			MFMultiEditor editor = definitions.getMultiEditor();
			definitions.changeInput(definitions.getGraphEditorElement());
			editor.setActiveEditor(page(editor, ProjectFormEditor.class));
			IDE.gotoMarker(editor, DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("web.debugModel")[0].getMarker());
			assertEquals(definitions, editor.getActiveGraphEditor());
			assertEquals(action, definitions.getGraphEditorInputElement());
			assertEquals(Collections.singletonList(definitions.getGraphicalViewer().getEditPartRegistry().get(flow)),
					definitions.getGraphicalViewer().getSelectedEditParts());
			// going back to the flow (its navigation entry) and the opening of the model at the flow with both
			// paths, each from the site view's page, the definitions page back on its list, show the definitions page on
			// Run, the project page keeping the project; going back to the module view holding Run, shown by the
			// definitions page, shows it there, where the entry's getCustomInfo sends it
			org.eclipse.ui.INavigationLocation back = editor.createNavigationLocation();
			for (boolean opening : new boolean[] { false, true }) {
				definitions.changeInput(definitions.getGraphEditorElement());
				editor.setActiveEditor(page(editor, SiteViewEditor.class));
				if (opening) {
					MFMultiEditor.gotoOpeningEditor(legacy.getFile("Model.wr"), EDITOR_ID, flow.getXPath(),
							AbstractWebMLSelectionHandler.computeGraphEditorPath(flow),
							AbstractWebMLSelectionHandler.computeGraphEditorInputPath(flow), true);
				} else {
					back.restoreLocation();
				}
				assertEquals(definitions, editor.getActiveGraphEditor());
				assertEquals(action, definitions.getGraphEditorInputElement());
				assertEquals(editor.getInputModel(), page(editor, ProjectFormEditor.class).getGraphEditorInputElement());
			}
			definitions.changeInput(action.getParentElement());
			definitions.getGraphicalViewer().deselectAll();
			back = editor.createNavigationLocation();
			definitions.changeInput(definitions.getGraphEditorElement());
			editor.setActiveEditor(page(editor, SiteViewEditor.class));
			back.restoreLocation();
			assertEquals(definitions, editor.getActiveGraphEditor());
			assertEquals(action.getParentElement(), definitions.getGraphEditorInputElement());
			assertEquals(editor.getInputModel(), page(editor, ProjectFormEditor.class).getGraphEditorInputElement());
			definitions.changeInput(action);
			// the flow's source moved to Books, the breakpoint names the flow's new id; Undo the old one
			org.eclipse.gef.requests.ReconnectRequest toBooks = new org.eclipse.gef.requests.ReconnectRequest(
					org.eclipse.gef.RequestConstants.REQ_RECONNECT_SOURCE);
			toBooks.setConnectionEditPart((org.eclipse.gef.ConnectionEditPart) definitions.getGraphicalViewer().getEditPartRegistry().get(flow));
			toBooks.setTargetEditPart((EditPart) definitions.getGraphicalViewer().getEditPartRegistry().get(books));
			definitions.getEditDomain().getCommandStack().execute(toBooks.getTarget().getCommand(toBooks));
			assertEquals(books.selectSingleElement("SuccessFlow").getXPath(), ((WebBreakpoint) DebugPlugin.getDefault()
					.getBreakpointManager().getBreakpoints("web.debugModel")[0]).getLocation());
			definitions.getEditDomain().getCommandStack().undo();
			canvas.getLightweightSystem().getUpdateManager().performUpdate();
			assertEquals(flow.getXPath(), ((WebBreakpoint) DebugPlugin.getDefault().getBreakpointManager()
					.getBreakpoints("web.debugModel")[0]).getLocation());
		} finally {
			DebugPlugin.getDefault().getBreakpointManager().removeBreakpoints(
					DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("web.debugModel"), true);
		}
		// the palette's Adapter dropped onto that flow splits it, One -> the new Adapter -> Two; Undo joins it again
		org.eclipse.draw2d.Connection line = (org.eclipse.draw2d.Connection) ((GraphicalEditPart) definitions
				.getGraphicalViewer().getEditPartRegistry().get(flow)).getFigure();
		Point middle = line.getPoints().getMidpoint();
		line.translateToAbsolute(middle);
		palette.setActiveTool(entry(palette.getPaletteRoot(), "Adapter"));
		click(definitions, middle);
		IMFElement adapter = action.getElementById(one.valueOf("SuccessFlow/@to"));
		assertEquals("Adapter", adapter.getQualifiedName());
		assertEquals("tlads0#ad1#scr2", adapter.valueOf("SuccessFlow/@to"));
		definitions.getEditDomain().getCommandStack().undo();
		assertEquals("tlads0#ad1#scr2", one.valueOf("SuccessFlow/@to"));
	}

	/**
	 * Adapter Template Wizard... of an Adapter writes, from the bundle's template, the adapter
	 * template of the class chosen in the file named and sets it as the adapter's file; the saved model keeps it.
	 */
	@Test
	public void adapterTemplateWizardWritesTheTemplateOfTheChosenClass() throws Exception {
		MFGraphEditor definitions = openAction("<Adapter id=\"tlads0#ad1#adp1\" name=\"Books\"/>");
		IMFElement adapter = definitions.getGraphEditorInputElement().getElementById("tlads0#ad1#adp1");
		answering(menuAction(definitions, "Adapter Template Wizard...", adapter)::run, shell -> {
			if (control(shell, org.eclipse.swt.widgets.Tree.class, null) == null) {
				press(shell, "OK"); // a WebContent folder made
				return;
			}
			type(shell, "legacy/WebContent/books");
			press(shell, "Next >");
			choose(shell, "Book", true);
			press(shell, "Next >", "Finish");
		});
		IFile file = legacy.getFile("WebContent/books.xml.template");
		assertTrue(file.exists());
		String content = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(content, content.contains("input['Book.title']") && content.contains("input['Book.price']"));
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, legacy.getFile("Model.wr"), EDITOR_ID);
		IMFElement again = reopen(editor, legacy.getFile("Model.wr")).getInputModel().getElementById("tlads0#ad1#adp1");
		assertEquals("books.xml.template", again.valueOf("@xslFile"));
	}

	/**
	 * Edit Request Response Parameters... of a Restful Request Response makes the parameters of a JSON
	 * sample with ids made from their prefixes under their parents', as the model's other new elements get; the saved
	 * model keeps them.
	 */
	@Test
	public void requestResponseParametersOfAJsonSampleGetIdsOfTheirOwn() throws Exception {
		MFGraphEditor definitions = openAction("<RestfulRequestResponse id=\"tlads0#ad1#rrr1\" name=\"Search\"/>");
		IMFElement rest = definitions.getGraphEditorInputElement().getElementById("tlads0#ad1#rrr1");
		answering(menuAction(definitions, "Edit Request Response Parameters...", rest)::run, shell -> {
			type(shell, "{\"title\":\"Dune\",\"year\":1965,\"author\":{\"name\":\"Herbert\"}}");
			press(shell, "Finish");
		});
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, legacy.getFile("Model.wr"), EDITOR_ID);
		IMFElement again = reopen(editor, legacy.getFile("Model.wr")).getInputModel().getElementById("tlads0#ad1#rrr1");
		List<IMFElement> parameters = again.selectElements(".//*[@name]");
		assertEquals(5, parameters.size());
		Set<String> ids = new HashSet<String>();
		for (IMFElement parameter : parameters) {
			String id = parameter.valueOf("@id");
			assertTrue(id, id.startsWith(parameter.getParentElement().valueOf("@id") + "#") && ids.add(id.substring(id.lastIndexOf('#'))));
		}
		assertEquals("tlads0#ad1#rrr1#rrp1", parameters.get(0).valueOf("@id"));
	}

	/**
	 * The Properties view shows the items of the selected component's type (here the Request Response's Input
	 * Type), and one chosen there (document) offers the Input Adapter Template Wizard.
	 */
	@Test
	public void propertiesOfARequestResponseOfferTheInputAdapterTemplateOnceADocument() throws Exception {
		MFGraphEditor definitions = openAction("<Adapter id=\"tlads0#ad1#adp1\" name=\"Books\"/>"
				+ "<RequestResponse id=\"tlads0#ad1#rqr1\" name=\"Search\" gr:x=\"200\"/>");
		IMFElement request = definitions.getGraphEditorInputElement().getElementById("tlads0#ad1#rqr1");
		org.eclipse.ui.views.properties.PropertySheet sheet = (org.eclipse.ui.views.properties.PropertySheet) workbenchPage
				.showView(IPageLayout.ID_PROP_SHEET);
		try {
			workbenchPage.activate(workbenchPage.getActiveEditor());
			for (IMFElement selected : Arrays.asList(request.getElementById("tlads0#ad1#adp1"), request)) {
				definitions.getGraphicalViewer().setSelection(
						new StructuredSelection(definitions.getGraphicalViewer().getEditPartRegistry().get(selected)));
				flush();
			}
			assertNull(menuAction(definitions, "Input Adapter Template Wizard...", request));
			org.eclipse.swt.custom.CCombo type = control((Composite) sheet.getCurrentPage().getControl(),
					org.eclipse.swt.custom.CCombo.class, null);
			assertTrue("shown", type.isVisible() && type.getSize().x > 0);
			type.select(Arrays.asList(type.getItems()).indexOf("Document"));
			type.notifyListeners(SWT.Selection, new Event());
			assertEquals("document", request.valueOf("@inputType"));
			assertNotNull(menuAction(definitions, "Input Adapter Template Wizard...", request));
		} finally {
			// (the view of a changed model would ask to save it)
			workbenchPage.closeAllEditors(false);
			workbenchPage.hideView(sheet);
		}
	}

	/**
	 * Move... of a class in the domain model's context menu takes a
	 * package chosen in its dialog (its check gets the whole selection, the class's own container is refused), shows
	 * the class selected in the package, and the saved model keeps the class in the package.
	 */
	@Test
	public void moveDialogPutsAClassIntoAPackageTheSavedModelKeeps() throws Exception {
		MFMultiEditor editor = open();
		DomainModelEditor domainPage = page(editor, DomainModelEditor.class);
		editor.setActiveEditor(domainPage);
		flush();
		IMFElement domainModel = domainPage.getGraphEditorInputElement();
		IMFElement product = run(editor, new AddDomainClassCommand("webml"), domainModel);
		IMFElement catalog = run(editor, new AddPackageCommand("webml"), domainModel, new Point(300, 40));
		IAction move = menuAction(domainPage, "Move...", product);
		assertNotNull("offered", move);
		assertEquals("the domain model, where the class is, refused; the package taken", Arrays.<Object> asList(false, true),
				choosingInTheTree(move::run, domainModel, catalog));
		List<IMFElement> selected = new ArrayList<IMFElement>();
		for (Object part : editor.getActiveGraphEditor().getGraphicalViewer().getSelectedEditParts()) {
			selected.add((IMFElement) ((EditPart) part).getModel());
		}
		assertEquals("the moved class shown, selected", Arrays.asList(product.valueOf("@name")), names(selected));

		IMFElement again = reopen(editor, project.getFile("Model.wr")).getInputModel().getElementById(catalog.valueOf("@id"));
		assertEquals(Arrays.asList(product.valueOf("@name")), names(again.selectElements("Class")));
	}

	private static List<String> names(List<? extends IMFElement> elements) {
		List<String> names = new ArrayList<String>();
		for (IMFElement element : elements) {
			names.add(element.valueOf("@name"));
		}
		return names;
	}

	/**
	 * The domain model's context menu offers Surround with Package for classes of one
	 * container (not for a class in a package with one outside it), and the saved model keeps them in the new package.
	 */
	@Test
	public void classesAreSurroundedWithAPackageTheSavedModelKeeps() throws Exception {
		MFMultiEditor editor = open();
		DomainModelEditor domainPage = page(editor, DomainModelEditor.class);
		editor.setActiveEditor(domainPage);
		flush();
		IMFElement domainModel = domainPage.getGraphEditorInputElement();
		IMFElement order = run(editor, new AddDomainClassCommand("webml"), domainModel);
		IMFElement customer = run(editor, new AddDomainClassCommand("webml"), domainModel, new Point(300, 40));
		IMFElement archive = run(editor, new AddPackageCommand("webml"), domainModel, new Point(40, 300));
		IMFElement archived = run(editor, new AddDomainClassCommand("webml"), archive);
		assertNull("classes of two containers", menuAction(domainPage, "Surround with Package", order, archived));
		IAction surround = menuAction(domainPage, "Surround with Package", order, customer);
		assertNotNull("offered", surround);
		surround.run();
		flush();
		List<IMFElement> packages = new ArrayList<IMFElement>(domainModel.selectElements("Package"));
		packages.remove(archive);
		assertEquals(1, packages.size());

		IMFElement surrounding = reopen(editor, project.getFile("Model.wr")).getInputModel()
				.getElementById(packages.get(0).valueOf("@id"));
		assertEquals(new HashSet<String>(Arrays.asList(order.valueOf("@name"), customer.valueOf("@name"))),
				new HashSet<String>(names(surrounding.selectElements("Class"))));
	}

	/**
	 * The action definitions page's Surround with Package run twice, on one top-level action definition and
	 * then on another; Undo of the second keeps the first in its package.
	 */
	@Test
	public void undoOfASecondTopLevelSurroundKeepsTheFirstPackage() throws Exception {
		MFMultiEditor editor = openLegacy("", "<DomainModel/>", "<ModuleView id=\"tlads0\" name=\"Actions\" definitionsBagType="
				+ "\"temp:ActionDefinitionsBag\"><ActionDefinition id=\"tlads0#ad1\" name=\"One\"/>"
				+ "<ActionDefinition id=\"tlads0#ad2\" name=\"Two\"/></ModuleView>");
		IWebProject root = (IWebProject) editor.getInputModel();
		DefinitionsEditor definitionsPage = (DefinitionsEditor) editor.getEditor(root.getActionDefinitionsBag());
		editor.setActiveEditor(definitionsPage);
		flush();
		IMFElement one = root.getElementById("tlads0#ad1");
		IMFElement two = root.getElementById("tlads0#ad2");
		SurroundTopLevelDefinitionsAction surround = new SurroundTopLevelDefinitionsAction(definitionsPage);
		for (IMFElement definition : Arrays.asList(one, two)) {
			surround.setSelection(new StructuredSelection(definition));
			surround.run();
			flush();
		}
		IMFElement firstPackage = one.getParentElement();
		assertTrue(firstPackage instanceof IModuleView);
		assertFalse(((IModuleView) firstPackage).isTopLevelGenericModuleDefinitionsContainer());
		assertTrue(two.getParentElement() instanceof IModuleView && two.getParentElement() != firstPackage);
		definitionsPage.getEditDomain().getCommandStack().undo();
		flush();
		assertEquals(firstPackage, one.getParentElement());
		assertEquals(root.getWebModel(), firstPackage.getParentElement());
	}

	/**
	 * A report page's context menu (a site view of a project of the old nature) has its
	 * Reports menu, whose Synchronize Report writes the page's report design and its sample data source; another
	 * report page of the same name is refused first.
	 */
	@Test
	public void reportPageMenuSynchronizesItsReport() throws Exception {
		MFMultiEditor editor = openLegacy(" layout:style=\"Reports\"");
		SiteViewEditor siteViewPage = page(editor, SiteViewEditor.class);
		IMFElement results = editor.getInputModel().getElementById("sv1#page2");
		IFile design = legacy.getFile("WebContent/WEB-INF/descr/Results.jrxml");

		org.dom4j.Element products = ((MFElement) editor.getInputModel().getElementById("sv1#page1")).getDOMElement();
		products.addAttribute("name", "results");
		IAction synchronize = menuAction(siteViewPage, "Synchronize Report", results);
		assertNotNull("offered", synchronize);
		assertEquals("the error about the names, alone", 1, answeringDialogs("OK", synchronize::run).size());
		assertFalse(design.exists());

		products.addAttribute("name", "Products");
		synchronize = menuAction(siteViewPage, "Synchronize Report", results);
		answeringDialogs("Yes,OK", synchronize::run);
		try (InputStream in = design.getContents()) {
			org.dom4j.Element root = new SAXReader().read(in).getRootElement();
			assertEquals("jasperReport", root.getName());
			assertEquals("Results", root.attributeValue("name"));
		}
		try (InputStream in = legacy.getFile("WebContent/WEB-INF/descr/Results.jrxml.sample.xml").getContents()) {
			assertEquals("Report", new SAXReader().read(in).getRootElement().getName());
		}
	}

	/**
	 * Find Model Problems on a site view whose pages take the built-in Reports style
	 * reports no missing style page where nothing names one, and still reports the one a page names that the style lacks.
	 */
	@Test
	public void findModelProblemsReportsOnlyTheStylePagesNamed() throws Exception {
		MFMultiEditor editor = openLegacy(" layout:style=\"Reports\"");
		((MFElement) editor.getInputModel().getElementById("sv1#page2")).getDOMElement()
				.addAttribute(com.cyderex.model.layout.StylePageType.ERROR.getAttributeQName(), "Reports/Missing");
		String problems = MobileProjectEditorTest.findModelProblems(legacy, root -> root.getElementById("sv1"));
		assertEquals(problems, 1, problems.split("style page").length - 1);
		assertTrue(problems, problems.contains("Missing.error.page"));
	}

	private static void collectTexts(MenuManager menu, List<String> texts) {
		for (IContributionItem item : menu.getItems()) {
			if (item instanceof ActionContributionItem) {
				texts.add(((ActionContributionItem) item).getAction().getText().replace("&", ""));
			} else if (item instanceof MenuManager) {
				collectTexts((MenuManager) item, texts);
			}
		}
	}
	/**
	 * The model the editor saved opens again from its files alone (the cache
	 * dropped): each file declares the namespaces it uses, Model.wr keeps the model's version, and the ids made under
	 * an element (an action definition's ports) begin with the element's id.
	 */
	@Test
	public void savedModelOpensAgainFromItsFiles() throws Exception {
		MFMultiEditor editor = open();
		IWebProject root = (IWebProject) editor.getInputModel();
		editor.setActiveEditor(editor.getEditor(root.getDomainModel()));
		flush();
		AddDomainClassCommand addClass = new AddDomainClassCommand("webml");
		addClass.setSelection(Collections.singletonList(root.getDomainModel()));
		addClass.setLocation(new Point(40, 40));
		editor.getCommandStack().execute(addClass);
		IMFElement book = root.getDomainModel().selectSingleElement("Class");
		showNewActionDefinition(editor);
		editor.doSave(new NullProgressMonitor());
		workbenchPage.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));

		for (IFile file : MultiFileProjectSaver.getModelFiles(project, true)) {
			try (InputStream in = file.getContents()) {
				new SAXReader().read(in);
			}
		}
		try (InputStream in = project.getFile("Model.wr").getContents()) {
			assertEquals(((AbstractMFModelConverter) MFRegistry.getModelConverter("webml")).getLastVersion(),
					WebMLModelConverter.getWebMLVersion(new SAXReader().read(in)));
		}
		editor = open();
		IWebProject again = (IWebProject) editor.getInputModel();
		assertEquals(book.valueOf("@gr:x"), again.getElementById(book.valueOf("@id")).valueOf("@gr:x"));
		assertEquals(1, again.getElementsByQualifiedName(IActionDefinition.QUALIFIED_NAME).size());
		MultiFileProjectChecker.CheckInfo ids = MultiFileProjectChecker.checkSyntaxId(again,
				ComponentsProjectType.getSupportedType(project));
		assertTrue(ids.getDetails(), ids.getInvalidElements().isEmpty());
	}

	/**
	 * A model saved by a newer CydeRex is refused, and the editor says so in its place, with the
	 * link that opens it anyway (the model is given the running version and the editor opens it again).
	 */
	@Test
	public void modelOfANewerVersionIsRefusedWithItsMessage() throws Exception {
		open().doSave(new NullProgressMonitor());
		workbenchPage.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		IFile modelFile = project.getFile("Model.wr");
		String text = new String(modelFile.getContents().readAllBytes(), StandardCharsets.UTF_8);
		modelFile.setContents(new ByteArrayInputStream(text.replaceFirst("toolVersion=\"[^\"]*\"", "toolVersion=\"99.0.0\"")
				.getBytes(StandardCharsets.UTF_8)), true, false, null);

		MFMultiEditor editor = open();
		assertTrue(editor.getEditor(0) instanceof ModelConverterExceptionEditor);
		assertTrue(editor.getInputModel().valueOf("@wrExceptionMessage").contains("saved with a newer version"));
		Link link = control(((ModelConverterExceptionEditor) editor.getEditor(0)).getGraphicalViewer().getControl().getParent()
				.getParent(), Link.class, null);
		assertTrue(link.getText(), link.getText().contains("<a>here</a>"));
		Event click = new Event();
		click.text = "here";
		link.notifyListeners(SWT.Selection, click);
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& !(workbenchPage.getActiveEditor() instanceof MFMultiEditor
						&& ((MFMultiEditor) workbenchPage.getActiveEditor()).getInputModel() instanceof IWebProject
						&& ((MFMultiEditor) workbenchPage.getActiveEditor()).getEditor(0) instanceof ProjectFormEditor);) {
			flush();
			Thread.sleep(50);
		}
		assertTrue(((MFMultiEditor) workbenchPage.getActiveEditor()).getEditor(0) instanceof ProjectFormEditor);
	}

	/**
	 * A project of 4.1.5 imported as a Project of an Earlier Version opens in the editor registered for its
	 * Model.wr: the 8.0.0.0 step leaves it to its manual conversion handler, which tells the user its message, asks and
	 * converts the project (Convert Projects); the editor saves the converted model at the current version in its
	 * files, which open again without a question.
	 */
	@Test
	public void projectOfAnEarlierVersionOpensAfterItsManualConversion() throws Exception {
		java.io.File source = java.nio.file.Files.createTempDirectory("wr4").toFile();
		try {
			org.apache.commons.io.FileUtils.write(new java.io.File(source, ".project"),
					"<projectDescription><name>old</name></projectDescription>", StandardCharsets.UTF_8);
			org.apache.commons.io.FileUtils.write(new java.io.File(source, "deploy/app.properties"), "a=b", StandardCharsets.UTF_8);
			org.apache.commons.io.FileUtils.write(new java.io.File(source, "Model.wr"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<?webml version=\"4.1.5\"?>\n<WebProject name=\"Catalog\" xmlns:gr=\"http://www.cyderex.com/2006/WebML/Graph\">"
					+ "<DataModel><Entity id=\"ent1\" name=\"Product\" gr:x=\"40\" gr:y=\"40\"/></DataModel>"
					+ "<WebModel homeSiteView=\"sv1\"><SiteView id=\"sv1\" name=\"Public\" homePage=\"sv1#page1\">"
					+ "<Page id=\"sv1#page1\" name=\"Home\" gr:x=\"30\" gr:y=\"25\"/></SiteView></WebModel></WebProject>",
					StandardCharsets.UTF_8);
			assertTrue(new com.cyderex.ide.ui.jobs.ImportWR5ProjectJob("Importing Project", "legacy", source)
					.runInWorkspace(new NullProgressMonitor()).isOK());
		} finally {
			org.apache.commons.io.FileUtils.deleteQuietly(source);
		}
		final IFile modelFile = legacy.getFile("Model.wr");
		final IEditorPart[] opened = new IEditorPart[1];
		Runnable open = () -> {
			try {
				opened[0] = IDE.openEditor(workbenchPage, modelFile);
			} catch (org.eclipse.ui.PartInitException e) {
				throw new IllegalStateException(e);
			}
		};
		List<String> messages = answeringConversionDialogs(open);
		assertTrue(messages.toString(), String.valueOf(messages).contains("cannot be converted automatically")
				&& String.valueOf(messages).contains("Continue with manual conversion?"));
		assertTrue(String.valueOf(opened[0]), opened[0] instanceof MFMultiEditor);
		MFMultiEditor editor = (MFMultiEditor) opened[0];
		assertTrue(editor.getInputModel() instanceof IWebProject);
		editor.doSave(new NullProgressMonitor());
		workbenchPage.closeAllEditors(false);
		MFPlugin.getDefault().unregisterModel(modelFile);

		try (InputStream in = modelFile.getContents()) {
			assertEquals(((AbstractMFModelConverter) MFRegistry.getModelConverter("webml")).getLastVersion(),
					WebMLModelConverter.getWebMLVersion(new SAXReader().read(in)));
		}
		try (InputStream in = legacy.getFile("Model/DomainModel/Properties.wr").getContents()) {
			assertEquals("Product", new SAXReader().read(in).valueOf("//Class/@name"));
		}
		messages = answeringConversionDialogs(open);
		assertEquals("no question", Collections.emptyList(), messages);
		IWebProject again = (IWebProject) ((MFMultiEditor) opened[0]).getInputModel();
		assertEquals(1, again.getElementsByQualifiedName("Page").size());
	}

	/**
	 * The texts of the dialogs answered while the runnable ran: No to the converter's "Print ...?", Yes or OK to the
	 * others; progress dialogs run on.
	 */
	private static List<String> answeringConversionDialogs(Runnable runnable) {
		final Display display = Display.getCurrent();
		final List<String> messages = new ArrayList<String>();
		Runnable answer = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.getParent() != null && shell.isVisible()
							&& !(shell.getData() instanceof org.eclipse.jface.dialogs.ProgressMonitorDialog)) {
						String text = texts(shell);
						messages.add(text);
						Button yes = control(shell, Button.class, text.contains("Print") ? "No" : "Yes");
						(yes != null ? yes : control(shell, Button.class, "OK")).notifyListeners(SWT.Selection, new Event());
					}
				}
				display.timerExec(200, this);
			}
		};
		display.timerExec(200, answer);
		try {
			runnable.run();
			flush();
		} finally {
			display.timerExec(-1, answer);
		}
		return messages;
	}

	/** The texts of the labels under the parent. */
	private static String texts(Composite parent) {
		StringBuilder texts = new StringBuilder();
		for (Control child : parent.getChildren()) {
			if (child instanceof org.eclipse.swt.widgets.Label) {
				texts.append(((org.eclipse.swt.widgets.Label) child).getText()).append(' ');
			} else if (child instanceof Composite) {
				texts.append(texts((Composite) child));
			}
		}
		return texts.toString();
	}

	/** Runs Copy or Paste of the viewer's context menu (the diagram's or the Outline's) on the element; the menu offers only what is enabled. */
	private static void clipboard(org.eclipse.gef.EditPartViewer viewer, String text, IMFElement element) {
		select(viewer, element);
		org.eclipse.gef.ContextMenuProvider menu = (org.eclipse.gef.ContextMenuProvider) viewer.getContextMenu();
		menu.menuAboutToShow(menu);
		IAction action = menuAction(menu, text);
		assertNotNull(text + " offered", action);
		action.run();
		flush();
	}

	/** Selects the element in the viewer (the diagram or the Outline's tree). */
	private static void select(org.eclipse.gef.EditPartViewer viewer, IMFElement element) {
		viewer.setSelection(new StructuredSelection(viewer.getEditPartRegistry().get(element)));
		flush();
	}

	/** The ids of the reopened model are those its structure gives (no id question on opening). */
	private static void assertAlignedIds(IMFElement root, IProject project) {
		MultiFileProjectChecker.CheckInfo ids = MultiFileProjectChecker.checkSyntaxId(root, ComponentsProjectType.getSupportedType(project));
		assertTrue(ids.getDetails(), ids.getInvalidElements().isEmpty());
	}

	/**
	 * A page copied and pasted on its site view keeps its form under its new id in the saved model.
	 * Pasted onto a page, the copy is nested in it, and the saved model keeps it there with its form.
	 * The pasted flow's parameter binding names the pasted fields.
	 */
	@Test
	public void pastedPageKeepsItsFormUnderItsNewId() throws Exception {
		MFMultiEditor editor = openLegacy("", "<Form id=\"sv1#page1#frm1\" name=\"Search\" gr:x=\"10\" gr:y=\"30\">"
				+ "<Field id=\"sv1#page1#frm1#fld1\" name=\"title\"/><Events><OnSubmitEvent id=\"sv1#page1#frm1#osbme1\" name=\"Find\">"
				+ "<NavigationFlow id=\"sv1#page1#frm1#osbme1#nf1\" name=\"Find\" to=\"sv1#page1#frm2\"><ParameterBinding "
				+ "id=\"sv1#page1#frm1#osbme1#nf1#par1\" source=\"sv1#page1#frm1#fld1\" target=\"sv1#page1#frm2#fld2\"/>"
				+ "</NavigationFlow></OnSubmitEvent></Events></Form><Form id=\"sv1#page1#frm2\" name=\"Found\" gr:x=\"200\" gr:y=\"30\">"
				+ "<Field id=\"sv1#page1#frm2#fld2\" name=\"title\"/></Form>");
		SiteViewEditor siteViewPage = page(editor, SiteViewEditor.class);
		IMFElement siteView = siteViewPage.getGraphEditorInputElement();
		List<IMFElement> pages = new ArrayList<IMFElement>(siteView.selectElements("Page"));
		clipboard(siteViewPage.getGraphicalViewer(), "Copy", pages.get(0));
		clipboard(siteViewPage.getGraphicalViewer(), "Paste", siteView);
		clipboard(siteViewPage.getGraphicalViewer(), "Paste", pages.get(1));
		List<IMFElement> pasted = new ArrayList<IMFElement>(siteView.selectElements("Page"));
		pasted.removeAll(pages);
		String pageId = pasted.get(0).valueOf("@id");
		String nestedId = pages.get(1).valueOf("Page/@id");
		IMFElement again = reopen(editor, legacy.getFile("Model.wr")).getInputModel();
		assertTrue(again.getElementById(pageId).valueOf("ViewComponents/Form/@id").startsWith(pageId + "#"));
		IMFElement binding = again.getElementById(pageId).selectSingleElement(".//ParameterBinding");
		assertEquals(binding.valueOf("ancestor::Form/Field/@id") + " " + again.getElementById(pageId)
				.valueOf("ViewComponents/Form[@name='Found']/Field/@id"), binding.valueOf("@source") + " " + binding.valueOf("@target"));
		assertTrue("the page pasted onto Results is read back inside it, with its form: " + nestedId, again
				.getElementById("sv1#page2").valueOf("Page[@id='" + nestedId + "']/ViewComponents/Form/@id").startsWith(nestedId + "#"));
		assertAlignedIds(again, legacy);
	}

	/** A class copied in one project's editor is pasted in another project's. */
	@Test
	public void classCopiedInOneProjectIsPastedInAnother() throws Exception {
		MFMultiEditor editor = open();
		DomainModelEditor domainPage = page(editor, DomainModelEditor.class);
		editor.setActiveEditor(domainPage);
		flush();
		IMFElement product = run(editor, new AddDomainClassCommand("webml"), domainPage.getGraphEditorInputElement());
		clipboard(domainPage.getGraphicalViewer(), "Copy", product);
		MFMultiEditor other = openLegacy();
		DomainModelEditor otherPage = page(other, DomainModelEditor.class);
		other.setActiveEditor(otherPage);
		flush();
		clipboard(otherPage.getGraphicalViewer(), "Paste", otherPage.getGraphEditorInputElement());
		IMFElement again = reopen(other, legacy.getFile("Model.wr")).getInputModel();
		assertEquals(product.valueOf("@name"), again.valueOf("DomainModel/Class/@name"));
	}

	/** A form copied from one page is pasted into another page, shown there, under its id. */
	@Test
	public void formCopiedFromOnePageIsPastedIntoAnother() throws Exception {
		MFMultiEditor editor = openLegacy();
		SiteViewEditor siteViewPage = page(editor, SiteViewEditor.class);
		IMFElement root = editor.getInputModel();
		clipboard(siteViewPage.getGraphicalViewer(), "Copy", root.getElementById("sv1#page1#frm1"));
		clipboard(siteViewPage.getGraphicalViewer(), "Paste", root.getElementById("sv1#page2"));
		assertNotNull("shown", siteViewPage.getGraphicalViewer().getEditPartRegistry()
				.get(root.getElementById("sv1#page2").selectSingleElement("ViewComponents/Form")));
		IMFElement again = reopen(editor, legacy.getFile("Model.wr")).getInputModel().getElementById("sv1#page2");
		assertEquals("Search", again.valueOf("ViewComponents/Form/@name"));
		assertTrue(again.valueOf("ViewComponents/Form/@id").startsWith("sv1#page2#"));
	}

	/**
	 * A form whose fields Edit Form ordered, pasted into another page: its field order names its own new fields (the
	 * form stand-ins declare the field order the first commit's EditFormCommand writes), so Edit Form on the copy
	 * lists its own fields only.
	 */
	@Test
	public void pastedFormsFieldOrderNamesItsOwnFields() throws Exception {
		MFMultiEditor editor = openLegacy("", "<Form id=\"sv1#page1#frm1\" name=\"Search\" gr:x=\"10\" gr:y=\"30\" "
				+ "fieldOrder=\"sv1#page1#frm1#fld2 sv1#page1#frm1#fld1\"><Field id=\"sv1#page1#frm1#fld1\" name=\"title\"/>"
				+ "<Field id=\"sv1#page1#frm1#fld2\" name=\"isbn\"/></Form>");
		SiteViewEditor siteViewPage = page(editor, SiteViewEditor.class);
		IMFElement root = editor.getInputModel();
		clipboard(siteViewPage.getGraphicalViewer(), "Copy", root.getElementById("sv1#page1#frm1"));
		clipboard(siteViewPage.getGraphicalViewer(), "Paste", root.getElementById("sv1#page2"));
		IMFElement form = reopen(editor, legacy.getFile("Model.wr")).getInputModel().getElementById("sv1#page2")
				.selectSingleElement("ViewComponents/Form");
		assertEquals(form.valueOf("Field[@name='isbn']/@id") + " " + form.valueOf("Field[@name='title']/@id"),
				form.valueOf("@fieldOrder"));
	}

	/**
	 * An attribute copied in the Outline and pasted onto another class is in that class's attribute order.
	 * A class is renamed in place on its row of the Outline (the direct edit a second click asks for): the
	 * rename box over the row shows its name, Enter writes the new one, which the saved model keeps.
	 */
	@Test
	public void attributePastedOntoAnotherClassIsInItsAttributeOrder() throws Exception {
		org.eclipse.ui.IViewPart outline = workbenchPage.showView(IPageLayout.ID_OUTLINE);
		try {
			MFMultiEditor editor = open();
			DomainModelEditor domainPage = page(editor, DomainModelEditor.class);
			editor.setActiveEditor(domainPage);
			flush();
			IMFElement order = run(editor, new AddDomainClassCommand("webml"), domainPage.getGraphEditorInputElement());
			IMFElement customer = run(editor, new AddDomainClassCommand("webml"), domainPage.getGraphEditorInputElement(),
					new Point(300, 40));
			workbenchPage.activate(outline);
			clipboard(domainPage.getOutlinePage().getViewer(), "Copy", order.selectSingleElement("Attribute"));
			clipboard(domainPage.getOutlinePage().getViewer(), "Paste", customer);
			org.eclipse.gef.EditPartViewer tree = domainPage.getOutlinePage().getViewer();
			select(tree, order);
			((EditPart) tree.getEditPartRegistry().get(order))
					.performRequest(new org.eclipse.gef.Request(org.eclipse.gef.RequestConstants.REQ_DIRECT_EDIT));
			org.eclipse.swt.widgets.Text name = control((Composite) tree.getControl(), org.eclipse.swt.widgets.Text.class, null);
			assertNotNull("the rename box", name);
			assertEquals(order.valueOf("@name"), name.getText());
			name.setText("Order");
			name.notifyListeners(SWT.DefaultSelection, new Event());
			IMFElement again = reopen(editor, project.getFile("Model.wr")).getInputModel().getElementById(customer.valueOf("@id"));
			assertEquals("Order", again.getRootElement().getElementById(order.valueOf("@id")).valueOf("@name"));
			List<IMFElement> attributes = new ArrayList<IMFElement>(again.selectElements("Attribute"));
			assertEquals(2, attributes.size());
			for (IMFElement attribute : attributes) {
				assertTrue(attribute.valueOf("@id") + " in '" + again.valueOf("@attributeOrder") + "'",
						Arrays.asList(again.valueOf("@attributeOrder").split(" ")).contains(attribute.valueOf("@id")));
			}
		} finally {
			workbenchPage.hideView(outline);
		}
	}

	/**
	 * A class copied and pasted with a class selected is added beside it, to the domain model, as a paste on
	 * the canvas adds it: shown in the diagram, its attribute inside it in the saved model.
	 */
	@Test
	public void classPastedOntoAClassIsAddedBesideIt() throws Exception {
		MFMultiEditor editor = open();
		DomainModelEditor domainPage = page(editor, DomainModelEditor.class);
		editor.setActiveEditor(domainPage);
		flush();
		IMFElement domainModel = domainPage.getGraphEditorInputElement();
		IMFElement order = run(editor, new AddDomainClassCommand("webml"), domainModel);
		List<IMFElement> classes = new ArrayList<IMFElement>(domainModel.selectElements("Class"));
		clipboard(domainPage.getGraphicalViewer(), "Copy", order);
		clipboard(domainPage.getGraphicalViewer(), "Paste", order);
		List<IMFElement> pasted = new ArrayList<IMFElement>(domainModel.selectElements("Class"));
		pasted.removeAll(classes);
		assertEquals(1, pasted.size());
		assertNotNull("shown", domainPage.getGraphicalViewer().getEditPartRegistry().get(pasted.get(0)));
		String id = pasted.get(0).valueOf("@id");
		IMFElement again = reopen(editor, project.getFile("Model.wr")).getInputModel();
		assertTrue(again.getElementById(id).valueOf("Attribute/@id").startsWith(id + "#"));
		assertAlignedIds(again, project);
	}

	/**
	 * With the Outline active, the workbench's Copy and Paste (Ctrl+C, Ctrl+V, the Edit menu) run the editor's
	 * actions on the Outline's selection: a page copied there is pasted onto its site view. A page's
	 * parameters (the samples' empty Parameters), which the site view's tree configurations leave out, get no row there.
	 */
	@Test
	public void pageCopiedAndPastedInTheOutlineByTheWorkbenchsCommands() throws Exception {
		org.eclipse.ui.IViewPart outline = workbenchPage.showView(IPageLayout.ID_OUTLINE);
		try {
			MFMultiEditor editor = openLegacy();
			SiteViewEditor siteViewPage = page(editor, SiteViewEditor.class);
			IMFElement siteView = siteViewPage.getGraphEditorInputElement();
			IMFElement parameters = ((IPage) editor.getInputModel().getElementById("sv1#page1")).getParameterDeclarations();
			assertNotNull(parameters);
			assertNull("no row: " + parameters, siteViewPage.getOutlinePage().getViewer().getEditPartRegistry().get(parameters));
			workbenchPage.activate(outline);
			// what Ctrl+C and Ctrl+V run
			org.eclipse.ui.handlers.IHandlerService commands = PlatformUI.getWorkbench()
					.getService(org.eclipse.ui.handlers.IHandlerService.class);
			select(siteViewPage.getOutlinePage().getViewer(), editor.getInputModel().getElementById("sv1#page1"));
			commands.executeCommand("org.eclipse.ui.edit.copy", null);
			select(siteViewPage.getOutlinePage().getViewer(), siteView);
			commands.executeCommand("org.eclipse.ui.edit.paste", null);
			flush();
			assertEquals(3, siteView.selectElements("Page").size());
		} finally {
			workbenchPage.hideView(outline);
		}
	}
}
