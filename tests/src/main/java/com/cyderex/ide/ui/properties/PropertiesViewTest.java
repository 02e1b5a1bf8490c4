package com.cyderex.ide.ui.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeMultiSelectionDialog;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.patterns.IModelPatternCreator;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.ide.core.DomainModelHelper.DERIVATION_QUERY_PREFIX;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.styles.core.StyleNature;
import com.cyderex.ide.styles.ui.wizards.StyleProjectCreatorHelper;
import com.cyderex.ide.ui.actions.RefreshDatabaseAction;
import com.cyderex.ide.ui.editors.SiteViewEditor;
import com.cyderex.ide.ui.patterns.LoginAndHomeMobileModel;
import com.cyderex.ide.ui.properties.items.DerivationPropertyItem;
import com.cyderex.ide.ui.wizards.MobileProjectWizard;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.PageSite;
import org.eclipse.ui.views.properties.tabbed.ISectionDescriptor;
import org.eclipse.ui.views.properties.tabbed.ISectionDescriptorProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Properties view of the project editor for the elements of a (legacy)
 * web project: the sections 016's plugin.xml registers for them (general, mapping, layout, security
 * and deployment settings) and a change made in the General tab of a class (duration, derivation).
 */
public class PropertiesViewTest {

	private static final String EDITOR_ID = "com.cyderex.ide.ui.editors.WebProjectEditor";

	private IProject project;

	private IMFRootElement root;

	private IMFElement domainClass;

	private static void setConfiguration(Configuration configuration) throws Exception {
		Field current = Engine.class.getDeclaredField("currentConfiguration");
		current.setAccessible(true);
		current.set(null, configuration);
	}

	@Before
	public void openModel() throws Exception {
		// reading a model file is behind the licence: the state an accepted licence leaves
		Constructor<Configuration> accepted = Configuration.class.getDeclaredConstructor(CredentialsInfo.class, Date.class,
				Configuration.BombRTMode.class, boolean.class);
		accepted.setAccessible(true);
		setConfiguration(accepted.newInstance(new CredentialsInfo("test", "", ""), null, Configuration.BombRTMode.DAYS_90, false));
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("PropertiesView");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		IFile file = project.getFile("Model.wr");
		String xml = "<WebProject id='prj' xmlns:db='http://www.cyderex.com/2006/WebML/Database'><DomainModel id='dm'>"
				+ "<db:Database id='db1' name='Shop' type='Apache Derby'/><Class id='cls1' name='Customer' duration='persistent'"
				+ " db:table='CUSTOMERS'><Attribute id='att0' name='oid' type='integer' key='true'/>"
				+ "<Attribute id='att1' name='name' type='string'/></Class><Class id='cls2' name='Order' db:table='ORDERS'>"
				+ "<Attribute id='cls2#att1' name='oid' type='integer' key='true'/></Class><Package id='pkg1' name='Sales'/>"
				+ "<Package id='pkg2' name='Stock'/></DomainModel><WebModel id='wm'><SiteView id='sv1' name='Public'><Page id='page1' name='Home'/>"
				+ "<Page id='page3' name='Cart'><ViewComponents><Form id='frm1' name='Items'><Events id='evs2'>"
				+ "<OnSelectEvent id='os1' name='pick'/><OnSelectEvent id='os2' name='choose'/></Events></Form><Form id='frm2' name='Pay'/>"
				+ "</ViewComponents></Page><Area id='area1' name='Shop'/><Area id='area2' name='Help'/>"
				+ "<Alternative id='alt1' name='Tabs'><Page id='page2' name='Tab'/><Page id='page4' name='Tab2'><Events id='evs1'>"
				+ "<OnLoadEvent id='ev1' name='load'/><OnLoadEvent id='ev2' name='reload'/></Events></Page></Alternative>"
				+ "<Action id='act1' name='Save'/></SiteView><ModuleView id='prj#tlads0' name='Actions'"
				+ " definitionsBagType='temp:ActionDefinitionsBag'><ActionDefinition id='prj#tlads0#ad1' name='Run'/>"
				+ "<ActionDefinition id='prj#tlads0#ad2' name='Archive'/></ModuleView>"
				+ "</WebModel></WebProject>";
		file.create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, null);
		root = MFPlugin.getModelOrCreate(file, "webml");
		domainClass = root.getElementById("cls1");
	}

	@After
	public void deleteProject() throws Exception {
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		setConfiguration(null);
	}

	/** The sections the view offers for the selection, by id, with their tab. */
	private static Map<String, String> sectionsFor(Object selected) throws Exception {
		Map<String, String> tabs = new HashMap<String, String>();
		for (ISectionDescriptor d : descriptorsFor(selected)) {
			tabs.put(d.getId().substring(d.getId().lastIndexOf('.') + 1), d.getTargetTab());
		}
		return tabs;
	}

	/** The descriptors of the sections the view offers for the selected elements. */
	private static List<ISectionDescriptor> descriptorsFor(Object... selected) throws Exception {
		List<ISectionDescriptor> descriptors = new ArrayList<ISectionDescriptor>();
		for (IConfigurationElement contributor : Platform.getExtensionRegistry().getConfigurationElementsFor(
				"org.eclipse.ui.views.properties.tabbed.propertyContributor")) {
			if (EDITOR_ID.equals(contributor.getAttribute("contributorId"))) {
				ISectionDescriptorProvider provider = (ISectionDescriptorProvider) contributor
						.createExecutableExtension("sectionDescriptorProvider");
				for (ISectionDescriptor d : provider.getSectionDescriptors()) {
					if (d.appliesTo(null, new StructuredSelection(selected))) {
						descriptors.add(d);
					}
				}
			}
		}
		return descriptors;
	}

	@Test
	public void classOfWebProjectGetsItsWebSections() throws Exception {
		Map<String, String> tabs = sectionsFor(domainClass);
		assertEquals("general", tabs.get("DomainClassWebPropertySection"));
		assertEquals("mapping", tabs.get("DomainClassMappingWebPropertySection"));
		assertEquals("xml", tabs.get("WebMLElementXMLPropertySection"));
		assertFalse("the Mobile tab is for mobile projects", tabs.containsKey("DomainClassMobilePropertySection"));
		assertFalse(tabs.containsKey("AttributePropertySection"));
	}

	@Test
	public void keyAndPlainAttributesHaveTheirOwnMapping() throws Exception {
		assertEquals("mapping", sectionsFor(root.getElementById("att0")).get("KeyAttributeMappingPropertySection"));
		assertFalse(sectionsFor(root.getElementById("att0")).containsKey("NonKeyAttributeMappingPropertySection"));
		assertEquals("mapping", sectionsFor(root.getElementById("att1")).get("NonKeyAttributeMappingPropertySection"));
		assertFalse(sectionsFor(root.getElementById("att1")).containsKey("KeyAttributeMappingPropertySection"));
	}

	@Test
	public void onlyTopLevelPagesHaveAPageLayout() throws Exception {
		assertEquals("layout", sectionsFor(root.getElementById("page1")).get("PageLayoutPropertySection"));
		assertFalse(sectionsFor(root.getElementById("page2")).containsKey("PageLayoutPropertySection"));
	}

	@Test
	public void projectSettingsFollowTheLocalDeploy() throws Exception {
		Map<String, String> tabs = sectionsFor(root);
		assertEquals("general", tabs.get("WebProjectWebPropertySection"));
		assertEquals("security", tabs.get("DefaultSecurityPropertySection"));
		assertFalse(tabs.containsKey("WebProjectWithDeployPropertySection"));

		((MFElement) root).setAttribute("localDeploy", "tomcat");
		tabs = sectionsFor(root);
		assertEquals("general", tabs.get("WebProjectWithDeployPropertySection"));
		assertEquals("security", tabs.get("DefaultSecurityWithDeployPropertySection"));
		assertFalse(tabs.containsKey("WebProjectWebPropertySection"));
	}

	/** The section built in a page of the Properties view, showing the elements. */
	private static <T extends MFPropertySection> T show(T section, Shell shell, IMFElement... elements) throws Exception {
		TabbedPropertySheetPage page = new TabbedPropertySheetPage(() -> EDITOR_ID);
		IViewPart sheet = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getPages()[0].showView(IPageLayout.ID_PROP_SHEET);
		page.init(new PageSite(sheet.getViewSite()));
		page.createControl(shell);
		section.createControls(shell, page);
		section.setInput(null, new StructuredSelection(elements));
		section.refresh();
		return section;
	}

	private static IPropertyItem item(MFPropertySection section, String label) {
		for (IPropertyItem item : section.getPropertyItems()) {
			if (label.equals(item.getLabelText())) {
				return item;
			}
		}
		throw new AssertionError("no item " + label);
	}

	/** The XML tab shows an element with its ids made short, and the model keeps its own ids. */
	@Test
	public void xmlTabLeavesTheIdsOfTheModelAsTheyAre() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			IMFElement order = root.getElementById("cls2");
			show(new WebMLElementXMLPropertySection(), shell, order);
			assertEquals("cls2#att1", order.selectSingleElement("Attribute").valueOf("@id"));
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void generalTabStoresDurationAndDerivation() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			DomainClassWebPropertySection section = show(new DomainClassWebPropertySection(), shell, domainClass);
			assertTrue(section.isEditable());

			section.valueChanged("duration", "volatileApplication", "Change Duration");
			assertEquals("volatile", domainClass.valueOf("@duration"));
			assertEquals("application", domainClass.valueOf("@volatileScope"));
			assertEquals("database", domainClass.valueOf("@volatileStorage"));
			// one undoable step on the command stack of the model's edit domain
			MFUIPlugin.getDefault().getEditDomain(domainClass).getCommandStack().undo();
			assertEquals("persistent", domainClass.valueOf("@duration"));

			String bare = DERIVATION_QUERY_PREFIX.DERIVED_ENTITY.prefixStringMatch;
			section.valueChanged("derivationQuery", new DerivationPropertyItem.Info(bare + "Customer", null, null, null),
					"Change");
			assertEquals(bare + "Customer", domainClass.valueOf("@derivationQuery"));
			// a derivation query of its kind only counts as none
			section.valueChanged("derivationQuery", new DerivationPropertyItem.Info(bare, null, null, null), "Change");
			assertEquals("", domainClass.valueOf("@derivationQuery"));
		} finally {
			shell.dispose();
		}
	}

	/** The Mapping tab maps a persistent class to a table; a volatile class has no table to map. */
	@Test
	public void mappingTabMapsAPersistentClassToATable() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			DomainClassMappingWebPropertySection section = show(new DomainClassMappingWebPropertySection(), shell, domainClass);
			assertTrue(item(section, "Database").isEnabled());
			assertFalse(item(section, "Volatile Storage").isEnabled());
			section.valueChanged("db:table", "CUSTOMERS", "Change Table");
			assertEquals("CUSTOMERS", domainClass.valueOf("@db:table"));

			section.valueChanged("duration", "volatile", "Change Duration");
			assertFalse(item(section, "Table").isEnabled());
			assertTrue(item(section, "Volatile Storage").isEnabled());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * An edit in the Properties view goes through the element's update strategy, in the one undoable step of
	 * the edit: Job Store Type = Database in the project's Services tab fills in the model's only database as the Job
	 * Database; undo takes both back, redo brings both back.
	 */
	@Test
	public void jobStoreOnTheDatabaseTakesTheOnlyDatabase() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			show(new WebProjectServicesPropertySection(), shell, root).valueChanged("jobStoreType", "Database",
					"Change Job Store Type");
			assertEquals("db1", root.valueOf("@db:jobDatabase"));
			CommandStack stack = MFUIPlugin.getDefault().getEditDomain(root).getCommandStack();
			stack.undo();
			assertEquals("", root.valueOf("@jobStoreType"));
			assertEquals("", root.valueOf("@db:jobDatabase"));
			stack.redo();
			assertEquals("Database", root.valueOf("@jobStoreType"));
			assertEquals("db1", root.valueOf("@db:jobDatabase"));
		} finally {
			shell.dispose();
		}
	}

	/**
	 * A page's check boxes do what the page's section says: Home makes the page the site view's
	 * home, Default the alternative's default page, and a plain attribute's (Protected) is written as ticked.
	 */
	@Test
	public void pageCheckBoxesMakeItTheHomeAndTheDefaultPage() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			IMFElement home = root.getElementById("page1");
			PagePropertySection section = show(new PagePropertySection(), shell, home);
			((NewBooleanPropertyItem) item(section, "Home")).toggle();
			assertEquals("page1", root.getElementById("sv1").valueOf("@home"));
			((NewBooleanPropertyItem) item(section, "Protected")).toggle();
			assertEquals("true", home.valueOf("@protected"));
			((NewBooleanPropertyItem) item(show(new PagePropertySection(), shell, root.getElementById("page2")), "Default")).toggle();
			assertEquals("page2", root.getElementById("alt1").valueOf("@default"));
		} finally {
			shell.dispose();
		}
	}

	/**
	 * The items of the Properties view do what their own code says, on the model of the project's editor: a
	 * protected page of a project without roles shows "Authenticated User" in Roles; a variable's Component clear link
	 * empties its component and its parameter in one undoable step; another Layout Manager for a site view asks first,
	 * and No changes nothing. An area's Old Resources clear link deletes that area's resources, not another's.
	 */
	@Test
	public void itemsDoWhatTheirOwnCodeSays() throws Exception {
		IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IFile file = project.getFile("Model.wr");
		String xml = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8)
				.replace("<WebProject id='prj'", "<WebProject id='prj' sample2='true'").replace("<Page id='page3' name='Cart'>",
						"<Page id='page3' name='Cart'><Variable id='var1' name='var1' componentId='frm1' parameter='frm1#fld1'/>")
				.replace("<Area id='area1' name='Shop'/><Area id='area2' name='Help'/>",
						"<Area id='area1' name='Shop'><LinkedResource id='lr1' path='shop.css'/></Area>"
								+ "<Area id='area2' name='Help'><LinkedResource id='lr2' path='help.css'/></Area>");
		file.setContents(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, false, null);
		Shell shell = new Shell(Display.getDefault());
		try {
			IMFRootElement model = ((MFMultiEditor) IDE.openEditor(workbenchPage, file, EDITOR_ID)).getInputModel();
			IMFElement home = model.getElementById("page1");
			((MFElement) home).setAttribute("protected", "true");
			IdRefsPropertyItem roles = (IdRefsPropertyItem) item(show(new PagePropertySection(), shell, home), "Roles");
			assertEquals("Authenticated User", roles.getTextControl().getMessage());

			IMFElement variable = model.getElementById("var1");
			IPropertyItem component = item(show(new VariablePropertySection(), shell, variable), "Component");
			Field links = AbstractMFPropertyItem.class.getDeclaredField("hyperlinks");
			links.setAccessible(true);
			Event enter = new Event();
			enter.character = '\r';
			((ImageHyperlink[]) links.get(component))[1].notifyListeners(SWT.KeyDown, enter);
			assertEquals("", variable.valueOf("@componentId") + variable.valueOf("@parameter"));
			MFUIPlugin.getDefault().getEditDomain(variable).getCommandStack().undo();
			assertEquals("frm1 frm1#fld1", variable.valueOf("@componentId") + " " + variable.valueOf("@parameter"));

			IMFElement shop = model.getElementById("area1");
			IPropertyItem resources = item(show(new OldAreaLayoutPropertySection(), shell, shop), "Old Resources");
			((ImageHyperlink[]) links.get(resources))[1].notifyListeners(SWT.KeyDown, enter);
			assertEquals("0 1", shop.selectElements("LinkedResource").size() + " "
					+ model.getElementById("area2").selectElements("LinkedResource").size());

			IMFElement siteView = model.getElementById("sv1");
			CCombo2 combo = ((ComboPropertyItem) item(show(new SiteViewLayoutPropertySection(), shell, siteView),
					"Layout Manager")).getComboControl();
			String before = siteView.valueOf("@layout:layoutManager");
			combo.select(Arrays.asList(combo.getItems()).indexOf("Custom Grid"));
			List<String> asked = new ArrayList<String>();
			Display display = Display.getCurrent();
			Runnable answer = () -> {
				for (Shell dialog : display.getShells()) {
					if ("Layout Manager".equals(dialog.getText()) && dialog.isVisible()) {
						asked.add(dialog.getText());
						button(dialog, "&No").notifyListeners(SWT.Selection, new Event());
					}
				}
			};
			display.timerExec(500, answer);
			combo.notifyListeners(SWT.Selection, new Event());
			display.timerExec(-1, answer);
			assertEquals(Arrays.asList("Layout Manager"), asked);
			assertEquals(before, siteView.valueOf("@layout:layoutManager"));
		} finally {
			shell.dispose();
			workbenchPage.closeAllEditors(false);
		}
	}

	/**
	 * Pages, areas or components selected together are shown by each section the view offers them in (the bulk
	 * sections, written for no single element); a check box of the pages changes them all in one undoable step, no field
	 * keeps what the page shown before had, and a page shown alone again shows its own values. So are classes
	 * (their reference fields: Database, XSD Provider), packages, sub-pages and events; a combo shows the value the
	 * classes share (none when they differ), Duration changes both, and the Table of the class shown before is not kept.
	 * So are On Select Events (one Id/Name group for one), a Volatile Storage the classes do not share shows no
	 * entry and the one chosen is written to both, and the Schema of several classes gets no mark, nor keeps one after.
	 */
	@Test
	public void severalElementsAreShownAndChangedTogether() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			IMFElement home = root.getElementById("page1");
			IMFElement cart = root.getElementById("page3");
			for (String[] ids : new String[][] { { "page1", "page3" }, { "area1", "area2" }, { "frm1", "frm2" }, { "cls1", "cls2" },
					{ "pkg1", "pkg2" }, { "page2", "page4" }, { "ev1", "ev2" }, { "os1", "os2" } }) {
				IMFElement[] selected = { root.getElementById(ids[0]), root.getElementById(ids[1]) };
				for (ISectionDescriptor d : descriptorsFor((Object[]) selected)) {
					show((MFPropertySection) d.getSectionClass(), shell, selected);
				}
			}
			IMFElement pick = root.getElementById("os1");
			assertEquals(1, Collections.frequency(sectionsFor(pick).values(), "general"));
			GenericViewEventWebPropertySection event = show(new GenericViewEventWebPropertySection(), shell, pick);
			event.setInput(null, new StructuredSelection(new Object[] { pick, root.getElementById("os2") }));
			event.refresh();
			assertEquals("", ((TextFieldPropertyItem) item(event, "Name")).getText());
			PagePropertySection section = show(new PagePropertySection(), shell, home);
			section.setInput(null, new StructuredSelection(new Object[] { home, cart }));
			section.refresh();
			TextFieldPropertyItem urlName = (TextFieldPropertyItem) item(section, "URL Name");
			assertEquals("", urlName.getTextControl().getMessage());
			((NewBooleanPropertyItem) item(section, "Protected")).toggle();
			assertEquals("truetrue", home.valueOf("@protected") + cart.valueOf("@protected"));
			CommandStack stack = MFUIPlugin.getDefault().getEditDomain(home).getCommandStack();
			stack.undo();
			assertEquals("", home.valueOf("@protected") + cart.valueOf("@protected"));
			stack.redo();
			assertEquals("truetrue", home.valueOf("@protected") + cart.valueOf("@protected"));
			section.setInput(null, new StructuredSelection(cart));
			section.refresh();
			assertEquals("Cart", ((TextFieldPropertyItem) item(section, "Name")).getText());
			assertEquals("Cart", urlName.getTextControl().getMessage());

			IMFElement order = root.getElementById("cls2");
			DomainClassWebPropertySection general = show(new DomainClassWebPropertySection(), shell, domainClass);
			CCombo duration = (CCombo) ((AbstractMFPropertyItem) item(general, "Duration")).getControl();
			general.setInput(null, new StructuredSelection(new Object[] { domainClass, order }));
			general.refresh();
			assertEquals("", duration.getText());
			general.valueChanged("duration", "volatile", "Change Duration");
			assertEquals("volatilevolatile", domainClass.valueOf("@duration") + order.valueOf("@duration"));
			assertEquals("volatile (session scope)", duration.getText());
			MFUIPlugin.getDefault().getEditDomain(domainClass).getCommandStack().undo();
			assertEquals("persistent", domainClass.valueOf("@duration") + order.valueOf("@duration"));
			DomainClassMappingWebPropertySection mapping = show(new DomainClassMappingWebPropertySection(), shell, domainClass);
			CCombo table = (CCombo) ((AbstractMFPropertyItem) item(mapping, "Table")).getControl();
			assertEquals("CUSTOMERS", table.getText());
			mapping.setInput(null, new StructuredSelection(new Object[] { domainClass, order }));
			mapping.refresh();
			assertEquals("", table.getText());
			mapping.setInput(null, new StructuredSelection(order));
			mapping.refresh();
			assertEquals("ORDERS", table.getText());
			CCombo storage = (CCombo) ((AbstractMFPropertyItem) item(mapping, "Volatile Storage")).getControl();
			storage.select(1);
			storage.notifyListeners(SWT.Selection, new Event());
			assertEquals("database", order.valueOf("@volatileStorage"));
			mapping.setInput(null, new StructuredSelection(new Object[] { domainClass, order }));
			mapping.refresh();
			assertEquals("", storage.getText());
			AbstractMFPropertyItem schema = (AbstractMFPropertyItem) item(mapping, "Schema");
			assertNull(schema.getErrorStatus());
			storage.select(0);
			storage.notifyListeners(SWT.Selection, new Event());
			assertEquals("", domainClass.valueOf("@volatileStorage") + order.valueOf("@volatileStorage"));
			stack.undo();
			assertEquals("database", order.valueOf("@volatileStorage"));
			stack.redo();
			assertEquals("", order.valueOf("@volatileStorage"));
			mapping.setInput(null, new StructuredSelection(domainClass));
			mapping.refresh();
			assertNull(schema.getErrorStatus());
		} finally {
			shell.dispose();
		}
	}

	/**
	 * The Style of a page, in a project whose dependencies are not enabled, is chosen among all
	 * the styles of the workspace and found once chosen.
	 */
	@Test
	public void pageStyleIsChosenAmongAllStylesWithoutDependencies() throws Throwable {
		IProject style = ResourcesPlugin.getWorkspace().getRoot().getProject("PropertiesStyle");
		Shell shell = new Shell(Display.getDefault());
		try {
			StyleProjectCreatorHelper.createProject(
					StyleProjectCreatorHelper.createStyleProjectDescription(style.getName(), null, StyleNature.ID), style,
					new NullProgressMonitor());
			IMFElement page = root.getElementById("page1");
			PageLayoutPropertySection section = show(new PageLayoutPropertySection(), shell, page);
			AbstractMFPropertyItem item = (AbstractMFPropertyItem) item(section, "Style");
			CCombo combo = (CCombo) item.getControl();
			int index = Arrays.asList(combo.getItems()).indexOf(style.getName());
			assertTrue(Arrays.toString(combo.getItems()), index > 0);

			combo.select(index);
			combo.notifyListeners(SWT.Selection, new Event());
			assertEquals(style.getName(), page.valueOf("@layout:style"));
			section.refresh();
			assertEquals(style.getName(), combo.getText());
			assertNull(item.getErrorStatus());
		} finally {
			shell.dispose();
			style.delete(true, true, null);
		}
	}

	/** The Style list of a page offers the built-in Reports style (a bundle's, no workspace project). */
	@Test
	public void pageStyleListOffersTheBuiltInReportsStyle() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			PageLayoutPropertySection section = show(new PageLayoutPropertySection(), shell, root.getElementById("page1"));
			CCombo combo = (CCombo) ((AbstractMFPropertyItem) item(section, "Style")).getControl();
			assertTrue(Arrays.toString(combo.getItems()), Arrays.asList(combo.getItems()).contains("Reports"));
		} finally {
			shell.dispose();
		}
	}

	/**
	 * A tree chooser of the Properties view (an Action's Action Definition, through its edit link) lists its
	 * entries, keeps OK disabled while nothing is chosen, enables it once one is and takes it; opened again, it has the
	 * current one selected.
	 */
	@Test
	public void actionDefinitionIsChosenInItsTree() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			IMFElement action = root.getElementById("act1");
			IMFElement definition = root.getElementById("prj#tlads0#ad1");
			IPropertyItem item = item(show(new IFMLChainActionWebPropertySection(), shell, action), "Action Definition");
			Field links = AbstractMFPropertyItem.class.getDeclaredField("hyperlinks");
			links.setAccessible(true);
			Event enter = new Event();
			enter.character = '\r';
			List<String> seen = new ArrayList<String>();
			Display display = Display.getCurrent();
			Runnable answer = new Runnable() {
				public void run() {
					for (Shell dialog : display.getShells()) {
						if (dialog.getData() instanceof NavigateTreeSelectionDialog && dialog.isVisible()) {
							TreeViewer viewer = ((NavigateTreeSelectionDialog) dialog.getData()).getViewer();
							Button ok = button(dialog, "OK");
							String row = viewer.getTree().getItemCount() + " listed, Run selected: "
									+ viewer.getStructuredSelection().toList().contains(definition);
							viewer.setSelection(StructuredSelection.EMPTY);
							row += ", none chosen: OK " + ok.isEnabled();
							viewer.setSelection(new StructuredSelection(definition));
							seen.add(row + ", Run chosen: OK " + ok.isEnabled());
							(ok.isEnabled() ? ok : button(dialog, "Cancel")).notifyListeners(SWT.Selection, new Event());
							return;
						}
					}
					display.timerExec(100, this);
				}
			};
			for (int i = 0; i < 2; i++) {
				display.timerExec(100, answer);
				((ImageHyperlink[]) links.get(item))[0].notifyListeners(SWT.KeyDown, enter);
			}
			display.timerExec(-1, answer);
			assertEquals(Arrays.asList("2 listed, Run selected: false, none chosen: OK false, Run chosen: OK true",
					"2 listed, Run selected: true, none chosen: OK false, Run chosen: OK true"), seen);
			assertEquals("prj#tlads0#ad1", action.valueOf("@definition"));
		} finally {
			shell.dispose();
		}
	}

	/**
	 * The User Services' Associations chooser (its edit link) opens on the user class's roles, each role
	 * expanding on demand to the roles of its target class (a tree without end); a chain of two roles checked, OK:
	 * the attribute holds the chain from the user class on.
	 */
	@Test
	public void userServicesAssociationsTakeAChainOfRoles() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			IFile file = project.getFile("Model.wr");
			MFPlugin.getDefault().unregisterModel(file);
			file.setContents(new ByteArrayInputStream(("<WebProject id='prj'><DomainModel id='dm'><Class id='User' name='User'/>"
					+ "<Class id='cls1' name='Class 1'/><Class id='cls2' name='Class 2'/><Association id='as1' sourceClass='User'"
					+ " targetClass='cls1'><AssociationRole1 id='as1r1' name='ToClass1'/><AssociationRole2 id='as1r2' name='ToUser'/>"
					+ "</Association><Association id='as2' sourceClass='cls1' targetClass='cls2'><AssociationRole1 id='as2r1'"
					+ " name='ToClass2'/><AssociationRole2 id='as2r2' name='BackToClass1'/></Association><UserServices id='us'/>"
					+ "</DomainModel></WebProject>").getBytes(StandardCharsets.UTF_8)), true, false, null);
			root = MFPlugin.getModelOrCreate(file, "webml");
			IMFElement userServices = root.getElementById("us");
			IPropertyItem item = item(show(new UserServicesPropertySection(), shell, userServices), "Associations");
			Field links = AbstractMFPropertyItem.class.getDeclaredField("hyperlinks");
			links.setAccessible(true);
			Field viewerField = NavigateTreeMultiSelectionDialog.class.getDeclaredField("viewer");
			viewerField.setAccessible(true);
			Display display = Display.getCurrent();
			Runnable answer = new Runnable() {
				public void run() {
					for (Shell dialog : display.getShells()) {
						if (dialog.getData() instanceof NavigateTreeMultiSelectionDialog && dialog.isVisible()) {
							try {
								CheckboxTreeViewer viewer = (CheckboxTreeViewer) viewerField.get(dialog.getData());
								viewer.expandToLevel(root.getElementById("as1r1"), 1);
								viewer.setChecked(root.getElementById("as2r1"), true);
							} catch (IllegalAccessException e) {
								throw new AssertionError(e);
							}
							button(dialog, "OK").notifyListeners(SWT.Selection, new Event());
							return;
						}
					}
					display.timerExec(100, this);
				}
			};
			display.timerExec(100, answer);
			Event enter = new Event();
			enter.character = '\r';
			((ImageHyperlink[]) links.get(item))[0].notifyListeners(SWT.KeyDown, enter);
			display.timerExec(-1, answer);
			assertEquals("as1r1.as2r1", userServices.valueOf("@associationRoles"));
		} finally {
			shell.dispose();
		}
	}

	private static Button button(Composite composite, String text) {
		for (Control child : composite.getChildren()) {
			Button found = child instanceof Button && text.equals(((Button) child).getText()) ? (Button) child
					: child instanceof Composite ? button((Composite) child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The Security tab of the project offers the digest settings once a resource is protected. */
	@Test
	public void securityTabOffersTheDigestOfProtectedURLs() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			DefaultSecurityPropertySection section = show(new DefaultSecurityPropertySection(), shell, root);
			assertFalse(item(section, "Digest Id").isEnabled());
			section.valueChanged("protectURL", "true", "Protect URL");
			assertEquals("true", root.valueOf("@protectURL"));
			assertTrue(item(section, "Digest Id").isEnabled());
		} finally {
			shell.dispose();
		}
	}

	/** With a local deploy, the project's deployment settings are read-only but the deploy itself. */
	@Test
	public void localDeployLocksTheProjectSettings() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			assertTrue(item(show(new WebProjectWebPropertySection(), shell, root), "HTTP Port").isEnabled());
			((MFElement) root).setAttribute("localDeploy", "tomcat");
			WebProjectWithDeployPropertySection section = show(new WebProjectWithDeployPropertySection(), shell, root);
			assertFalse(item(section, "HTTP Port").isEnabled());
			assertFalse(item(section, "Session Timeout").isEnabled());
			int enabled = 0;
			for (IPropertyItem item : section.getPropertyItems()) {
				enabled += item.isEnabled() ? 1 : 0;
			}
			assertTrue("only the local deploy and URL fragment items stay", enabled <= 4);
		} finally {
			shell.dispose();
		}
	}

	/**
	 * A read-only project's Web tab locks Max Upload File Size and Resource Servlet Path as the rest, and the
	 * key attribute's Mapping tab, locked for it, unlocks again once the project is writable.
	 */
	@Test
	public void readOnlyProjectLocksItsSettingsUntilItIsWritable() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		IFile file = project.getFile("Model.wr");
		ResourceAttributes attributes = file.getResourceAttributes();
		attributes.setReadOnly(true);
		file.setResourceAttributes(attributes);
		try {
			WebProjectWebPropertySection section = show(new WebProjectWebPropertySection(), shell, root);
			assertFalse(((AbstractMFPropertyItem) item(section, "Max Upload File Size")).isEditable());
			assertFalse(((AbstractMFPropertyItem) item(section, "Resource Servlet Path")).isEditable());
			KeyAttributeMappingPropertySection mapping = show(new KeyAttributeMappingPropertySection(), shell,
					root.getElementById("att0"));
			assertFalse(((AbstractMFPropertyItem) item(mapping, "Hibernate Type")).isEditable());
			attributes.setReadOnly(false);
			file.setResourceAttributes(attributes);
			mapping.refresh();
			assertTrue(((AbstractMFPropertyItem) item(mapping, "Hibernate Type")).isEditable());
		} finally {
			attributes.setReadOnly(false);
			file.setResourceAttributes(attributes);
			shell.dispose();
		}
	}

	/** A package of a read-only project shows its own Java Package Name, not the one of the package shown before. */
	@Test
	public void packageOfAReadOnlyProjectShowsItsOwnJavaPackage() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		IFile file = project.getFile("Model.wr");
		ResourceAttributes attributes = file.getResourceAttributes();
		try {
			PackagePropertySection section = show(new PackagePropertySection(), shell, root.getElementById("pkg1"));
			TextFieldPropertyItem javaPackage = (TextFieldPropertyItem) item(section, "Java Package Name");
			assertEquals("com.cyderex.webapp.sales", javaPackage.getText());
			attributes.setReadOnly(true);
			file.setResourceAttributes(attributes);
			section.setInput(null, new StructuredSelection(root.getElementById("pkg2")));
			section.refresh();
			assertFalse(section.isEditable());
			assertEquals("com.cyderex.webapp.stock", javaPackage.getText());
		} finally {
			attributes.setReadOnly(false);
			file.setResourceAttributes(attributes);
			shell.dispose();
		}
	}

	/** The sections for all but Data Service projects are offered in a Web project, not in a Data Service one. */
	@Test
	public void nonDataServiceSectionsAreOfferedInAWebProject() throws Exception {
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.WebNature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		assertTrue(new NonDataServicePropertySectionFilter().evaluateModel(domainClass, null));
		description.setNatureIds(new String[] { "com.cyderex.ide.DataServiceNature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		assertFalse(new NonDataServicePropertySectionFilter().evaluateModel(domainClass, null));
	}

	/** In the Mobile tab too, a package of a read-only project shows its own Java Package Name, not the one of the package shown before. */
	@Test
	public void mobilePackageOfAReadOnlyProjectShowsItsOwnJavaPackage() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		IFile file = project.getFile("Model.wr");
		ResourceAttributes attributes = file.getResourceAttributes();
		try {
			PackageMobilePropertySection section = show(new PackageMobilePropertySection(), shell, root.getElementById("pkg1"));
			TextFieldPropertyItem javaPackage = (TextFieldPropertyItem) item(section, "Java Package Name");
			assertEquals("data.sales", javaPackage.getText());
			attributes.setReadOnly(true);
			file.setResourceAttributes(attributes);
			section.setInput(null, new StructuredSelection(root.getElementById("pkg2")));
			section.refresh();
			assertFalse(section.isEditable());
			assertEquals("data.stock", javaPackage.getText());
		} finally {
			attributes.setReadOnly(false);
			file.setResourceAttributes(attributes);
			shell.dispose();
		}
	}

	/**
	 * The Appearance tab's Show box of an area of the site view shown in the editor is ticked while the area is
	 * shown in the diagram, and not once it is hidden.
	 */
	@Test
	public void showBoxOfAnAreaFollowsItsDiagram() throws Exception {
		IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IFile file = project.getFile("Model.wr");
		String xml = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8).replace("<WebProject id='prj'",
				"<WebProject id='prj' sample2='true'");
		file.setContents(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, false, null);
		Shell shell = new Shell(Display.getDefault());
		try {
			MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(workbenchPage, file, EDITOR_ID);
			for (MFGraphEditor page : editor.getGraphEditorList()) {
				if (page instanceof SiteViewEditor) {
					editor.setActiveEditor(page);
				}
			}
			while (Display.getCurrent().readAndDispatch()) {
				// the site view's diagram is drawn
			}
			IMFElement area = editor.getInputModel().getElementById("area1");
			ContainerAppearancePropertySection section = show(new ContainerAppearancePropertySection(), shell, area);
			NewBooleanPropertyItem showItem = (NewBooleanPropertyItem) item(section, "Show");
			assertTrue(showItem.isEnabled());
			assertTrue("a shown area", showItem.isChecked());
			showItem.toggle();
			assertEquals("true", area.valueOf("@gr:hide"));
			while (Display.getCurrent().readAndDispatch()) {
				// the diagram draws the area hidden
			}
			section.refresh();
			assertFalse("a hidden area", showItem.isChecked());
		} finally {
			workbenchPage.closeAllEditors(false);
			shell.dispose();
		}
	}

	/**
	 * A new Mobile project opens in its editor with the Properties view showing the project, and
	 * no section fails (a layout section puts the project's web model in place of the project in the section's list).
	 */
	@Test
	public void newMobileProjectOpensWithItsProperties() throws Exception {
		IProject phone = ResourcesPlugin.getWorkspace().getRoot().getProject("PropertiesPhone");
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		List<Throwable> failures = new ArrayList<Throwable>();
		ILogListener listener = (status, plugin) -> {
			if (status.getException() != null && java.util.Arrays.stream(status.getException().getStackTrace())
					.anyMatch(frame -> frame.getClassName().equals(MFPropertySection.class.getName()))) {
				failures.add(status.getException());
			}
		};
		Platform.addLogListener(listener);
		try {
			MobileProjectWizard.createProject(phone, null, new IModelPatternCreator[] { LoginAndHomeMobileModel.INSTANCE },
					new NullProgressMonitor());
			page.showView(IPageLayout.ID_PROP_SHEET);
			IDE.openEditor(page, phone.getFile("Model.wr"), EDITOR_ID);
			while (Display.getCurrent().readAndDispatch()) {
				// the editor's pages and the Properties view are made
			}
			assertTrue(failures.toString(), failures.isEmpty());
		} finally {
			Platform.removeLogListener(listener);
			page.closeAllEditors(false);
			MFPlugin.getDefault().unregisterModel(phone.getFile("Model.wr"));
			phone.delete(true, true, null);
		}
	}

	/**
	 * The database Refresh of the project's editor, with the Properties view hidden behind another view, ends
	 * with its last job (fixing the model's names, which then refreshes the view's tab) done, no internal error.
	 */
	@Test
	public void databaseRefreshEndsWellWithThePropertiesViewHidden() throws Exception {
		// the perspective that stacks the Properties view with the Problems view
		IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().showPerspective("org.eclipse.ui.resourcePerspective",
				PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		IViewPart sheet = workbenchPage.showView(IPageLayout.ID_PROP_SHEET);
		workbenchPage.showView(IPageLayout.ID_PROBLEM_VIEW);
		try {
			assertFalse("behind the Problems view", workbenchPage.isPartVisible(sheet));
			IFile file = project.getFile("Model.wr");
			String xml = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8).replace("<WebProject id='prj'",
					"<WebProject id='prj' sample2='true'");
			file.setContents(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, false, null);
			IMFRootElement model = ((MFMultiEditor) IDE.openEditor(workbenchPage, file, EDITOR_ID)).getInputModel();
			Job fix = RefreshDatabaseAction.getRefreshJobs((IDatabase) model.getElementById("db1")).get(2);
			fix.schedule();
			while (fix.getResult() == null) {
				if (!Display.getCurrent().readAndDispatch()) {
					Thread.sleep(5);
				}
			}
			assertTrue(fix.getResult().toString(), fix.getResult().isOK());
		} finally {
			workbenchPage.closeAllEditors(false);
		}
	}

	/** The element the XML gives, added under the element of the id given. */
	private IMFElement add(String parentId, String xml) throws Exception {
		IMFElement child = MFRegistry.getModelFactory("webml")
				.createElement(MFElementHelper.createCopy(DocumentHelper.parseText(xml).getRootElement(), "webml"));
		((MFElement) root.getElementById(parentId)).addChild(child, null);
		return child;
	}

	/** Two port definitions of an action definition selected together show their General tab, Name locked. */
	@Test
	public void twoPortDefinitionsAreShownTogether() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			IMFElement success = add("prj#tlads0#ad1", "<SuccessPortDefinition id='prj#tlads0#ad1#spd1' name='OK'/>");
			IMFElement error = add("prj#tlads0#ad1", "<ErrorPortDefinition id='prj#tlads0#ad1#epd1' name='KO'/>");
			assertFalse(item(show(new ActionPortDefinitionWebPropertySection(), shell, success, error), "Name").isEnabled());
		} finally {
			shell.dispose();
		}
	}

	/** An attribute of a class with a reserved id (the built-in Group) keeps its Key locked. */
	@Test
	public void attributeOfTheGroupClassKeepsItsKeyLocked() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			IMFElement group = add("dm", "<Class id='Group' name='Group'><Attribute id='Group#att9' name='label' type='string'/></Class>");
			assertFalse(item(show(new AttributePropertySection(), shell, group.selectSingleElement("Attribute")), "Key").isEnabled());
		} finally {
			shell.dispose();
		}
	}
}
