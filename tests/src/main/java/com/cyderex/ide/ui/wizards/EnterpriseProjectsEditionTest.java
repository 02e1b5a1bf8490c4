package com.cyderex.ide.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.contributors.IMFPerspectiveContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.MultiFileProjectChecker;
import com.cyderex.ide.styles.ui.wizards.MobileStyleProjectWizard;
import com.cyderex.ide.styles.ui.wizards.WebStyleProjectWizard;
import com.cyderex.ide.ui.actions.GoToGenericModuleDefinitionAction;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * In the Enterprise edition the Enterprise Project wizard makes the enterprise project with its domain-model
 * sub-project, the WebModel and Module Project wizards (what the project editor's "Add ... Project" actions open) add
 * their sub-projects to it, and the Include Web Project wizard adds an existing web project (all in the enterprise
 * project's working set); the names the wizards refuse.
 */
public class EnterpriseProjectsEditionTest {

	@ClassRule
	public static final TestRule EDITION = EnterpriseEditions.enterpriseEdition();

	@Rule
	public final EnterpriseEditions.Workbench workbench = new EnterpriseEditions.Workbench();

	private IProject project(String name) {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		workbench.projects.add(project);
		return project;
	}

	private static String model(IProject project) throws Exception {
		return EnterpriseEditions.text(project.getFile("Model.wr"));
	}

	/**
	 * Finishes the wizard as its dialog's Finish button does (the dialog open, not blocking), once its pages are filled,
	 * answering whether it could.
	 */
	private static boolean finish(IWorkbenchWizard wizard, IResource selected, Consumer<IWizard> fill) {
		wizard.init(PlatformUI.getWorkbench(), selected == null ? StructuredSelection.EMPTY : new StructuredSelection(selected));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			fill.accept(wizard);
			return wizard.canFinish() && wizard.performFinish();
		} finally {
			dialog.close();
		}
	}

	/** Fills a sub-project wizard's page with the new project's name. */
	private static Consumer<IWizard> named(String name) {
		return wizard -> ((WizardNewFileCreationPage) wizard.getPage("NewProjectPage")).setFileName(name);
	}

	/** The Enterprise Project wizard with the names typed on its two pages. */
	private static EnterpriseProjectWizard enterpriseWizard(String name, String domainModel) {
		return new EnterpriseProjectWizard() {
			@Override
			public void addPages() {
				super.addPages();
				((WizardNewProjectCreationPage) getPage("NewProjectPage")).setInitialProjectName(name);
				((WizardNewProjectCreationPage) getPage("DataModelProjectCreationPage")).setInitialProjectName(domainModel);
			}
		};
	}

	private IProject newEnterprise(String name, String domainModel) {
		assertTrue(finish(enterpriseWizard(name, domainModel), null, wizard -> {
		}));
		project(domainModel);
		return project(name);
	}

	@Test
	public void enterpriseProjectIsMadeWithItsDomainModelProject() throws Exception {
		IProject ep = newEnterprise("e3shop", "e3shopdm");
		IProject dm = project("e3shopdm");
		assertTrue(workbench.watchdog.seen.toString(), workbench.watchdog.seen.isEmpty());
		assertTrue(ep.hasNature("com.cyderex.ide.EnterpriseNature"));
		assertTrue(dm.hasNature("com.cyderex.ide.DataModelNature"));
		assertTrue(model(ep), model(ep).contains("id=\"prj0\"")
				&& model(ep).matches("(?s).*<SubProject[^>]*natureId=\"com.cyderex.ide.DataModelNature\".*"));
		assertTrue(model(dm), model(dm).contains("enterpriseProject=\"e3shop\"") && model(dm).contains("id=\"prj1\""));
		IEnterpriseProject enterprise = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(ep);
		assertTrue(enterprise.getProjects().containsAll(Arrays.asList(ep, dm)));
		assertEquals("prj1", enterprise.getUsedProjectId("e3shopdm"));
	}

	/**
	 * The domain model the wizard makes opens in the editor the product opens on it (the enterprise
	 * project's cached sub-projects renewed when its Model.wr lists the new one), its model unrefused.
	 */
	@Test
	public void newSubProjectOpensInItsEditor() throws Exception {
		// as at the product's start: the UI plug-in made the core before the licence's edition was in place (not listening)
		Method stop = EnterpriseCore.class.getDeclaredMethod("stopWorkspaceListening");
		stop.setAccessible(true);
		stop.invoke(EnterpriseCore.getDefault());
		newEnterprise("e3open", "e3opendm");
		IEditorPart editor = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
				project("e3opendm").getFile("Model.wr"), "com.cyderex.ide.ui.editors.WebProjectEditor");
		assertTrue(editor.getClass().getName(), editor instanceof MFMultiEditor);
		assertTrue(workbench.watchdog.seen.toString(), workbench.watchdog.seen.isEmpty());
	}

	/**
	 * On the enterprise project's page of the editor the product opens, the structure tree's context
	 * menu offers the project editor's Add WebModel Project and Add Module Project.
	 */
	@Test
	public void structureTreeMenuOffersTheAddProjectActions() throws Exception {
		IProject ep = newEnterprise("e3menu", "e3menudm");
		Tree tree = structureTree((MFMultiEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
				ep.getFile("Model.wr"), "com.cyderex.ide.ui.editors.WebProjectEditor"));
		tree.getMenu().notifyListeners(SWT.Show, new Event());
		List<String> items = new ArrayList<String>();
		for (MenuItem item : tree.getMenu().getItems()) {
			items.add(item.getText());
		}
		assertTrue(items.toString(), items.contains("Add WebModel Project") && items.contains("Add Module Project"));
	}

	/** The Enterprise Project Structure tree of the project page of the editor. */
	private static Tree structureTree(MFMultiEditor editor) {
		Control control = ((MFGraphEditor) editor.getEditor(0)).getGraphicalViewer().getControl();
		while (!(control.getParent().getLayout() instanceof StackLayout)) {
			control = control.getParent();
		}
		return tree(control.getParent());
	}

	/**
	 * A module project added while the enterprise project's editor is open (Add Module Project, whose
	 * finish opens that editor again from its files, written by the project creator) is listed by the editor's
	 * Enterprise Project Structure tree and kept by the editor's next save (an SMTP server added).
	 */
	@Test
	public void projectAddedWhileTheEditorIsOpenIsKeptByItsSave() throws Exception {
		IProject ep = newEnterprise("e6keep", "e6keepdm");
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IDE.openEditor(page, ep.getFile("Model.wr"), "com.cyderex.ide.ui.editors.WebProjectEditor");
		assertTrue(finish(new ModuleProjectWizard(), ep, named(project("e6keepmod").getName())));
		MFMultiEditor editor = (MFMultiEditor) page.findEditor(new FileEditorInput(ep.getFile("Model.wr")));
		List<String> items = new ArrayList<String>();
		for (TreeItem item : structureTree(editor).getItems()) {
			items.add(String.valueOf(item.getData()));
		}
		assertTrue(items.toString(), items.contains("P/e6keepmod"));
		EnterpriseEditions.add(ep, "ServiceDataProviders", "<SMTPServer id='$ID#smtp1' name='mail'/>");
		assertTrue(model(ep), model(ep).matches("(?s).*<SubProject[^>]*name=\"e6keepmod\".*") && model(ep).contains("mail"));
	}

	/**
	 * A sub-project selected in the Enterprise Project Structure is deleted by the editor's Delete (the Edit
	 * menu's, the Delete key's): asked first, its SubProject goes from the enterprise model, then the project editor asks
	 * whether to delete the workspace project too.
	 */
	@Test
	public void subProjectSelectedInTheStructureIsDeleted() throws Exception {
		IProject ep = newEnterprise("e25del", "e25deldm");
		assertTrue(finish(new ModuleProjectWizard(), ep, named(project("e25delmod").getName())));
		EnterpriseEditions.Watchdog.settle();
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
				ep.getFile("Model.wr"), "com.cyderex.ide.ui.editors.WebProjectEditor");
		Tree tree = structureTree(editor);
		Event select = new Event();
		for (TreeItem item : tree.getItems()) {
			if (project("e25delmod").equals(item.getData())) {
				tree.setSelection(item);
				select.item = item;
			}
		}
		tree.notifyListeners(SWT.Selection, select);
		org.eclipse.jface.action.IAction delete = editor.getEditorSite().getActionBars().getGlobalActionHandler(ActionFactory.DELETE.getId());
		assertTrue("Delete is offered", delete.isEnabled());
		workbench.watchdog.seen.clear();
		delete.run();
		assertEquals(workbench.watchdog.seen.toString(), Arrays.asList("Confirm Delete", "Confirm Delete"), workbench.watchdog.seen.subList(0, 2));
		assertTrue(editor.getInputModel().selectElements("SubProject[@name = 'e25delmod']").isEmpty());
	}

	/** The first tree under the parent: the page's Enterprise Project Structure. */
	private static Tree tree(Composite parent) {
		for (Control child : parent.getChildren()) {
			Tree found = child instanceof Tree ? (Tree) child : child instanceof Composite ? tree((Composite) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * EnterpriseCore hears of each project that the Enterprise Project wizard (the enterprise project,
	 * then its domain model) and Add WebModel Project make within their finish, in its thread, and not later from a
	 * background refresh of the new project, which disposed the enterprise project that the next creation had taken
	 * meanwhile (EPSubProjectDisposedException, now and then).
	 */
	@Test
	public void projectsMadeAreAnnouncedWithinTheFinish() throws Exception {
		Thread ui = Thread.currentThread();
		Set<String> late = ConcurrentHashMap.newKeySet();
		EnterpriseCore.IValidationListener listener = event -> {
			if (Thread.currentThread() != ui && !event.alreadyDisposed) {
				late.add(event.project.getName());
			}
		};
		EnterpriseCore.getDefault().addValidationListener(listener);
		try {
			IProject ep = newEnterprise("e6corp", "e6corpdm");
			assertTrue(finish(new WebModelProjectWizard(), ep, named(project("e6corpweb").getName())));
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_REFRESH, null);
		} finally {
			EnterpriseCore.getDefault().removeValidationListener(listener);
		}
		assertTrue(late.toString(), late.isEmpty());
	}

	/**
	 * A second module project opens in the editor the product opens with its identifiers aligned
	 * (the check the editor runs on opening): the first module's views brought into its model carry the first
	 * module's ids, and none of the second's own (the first module, read for them, no longer took in what the second
	 * brings in).
	 */
	@Test
	public void secondModuleOpensWithItsIdentifiersAligned() throws Exception {
		IProject ep = newEnterprise("e6mods", "e6modsdm");
		assertTrue(finish(new ModuleProjectWizard(), ep, named(project("e6mod1").getName())));
		assertTrue(finish(new ModuleProjectWizard(), ep, named(project("e6mod2").getName())));
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
				project("e6mod2").getFile("Model.wr"), "com.cyderex.ide.ui.editors.WebProjectEditor");
		IMFRootElement model = editor.getInputModel();
		MultiFileProjectChecker.CheckInfo check = MultiFileProjectChecker.checkSyntaxId(model, null);
		assertTrue(check.getDetails(), check.isEmpty());
		String first = model(project("e6mod1")).replaceAll("(?s).*<WebProject id=\"([^\"]+)\".*", "$1");
		assertEquals(EnterpriseEditions.modelFiles(project("e6mod1")).split("<ModuleView ").length - 1,
				model.selectElements("WebModel/ModuleView[@ownerProjectId = '" + first + "']").size());
	}

	/**
	 * Go to Action Definition (as a double-click on the action calls it) on an action of a web sub-project whose
	 * definition a module sub-project owns opens the module project in the project editor, on its action definitions page
	 * showing the definition. The web sub-project's editor, open while the module saved the definition, shows it
	 * once opened again (its model, which holds what it read of its siblings, is read again).
	 */
	@Test
	public void goToSharedDefinitionOpensItsOwnersEditor() throws Exception {
		IProject ep = newEnterprise("e9go", "e9godm");
		assertTrue(finish(new ModuleProjectWizard(), ep, named(project("e9gomod").getName())));
		assertTrue(finish(new WebModelProjectWizard(), ep, named(project("e9goweb").getName())));
		EnterpriseEditions.Watchdog.settle();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.closeAllEditors(false);
		String module = model(project("e9gomod")).replaceAll("(?s).*<WebProject id=\"([^\"]+)\".*", "$1");
		String web = model(project("e9goweb")).replaceAll("(?s).*<WebProject id=\"([^\"]+)\".*", "$1");
		// an action of the module's definition in the web project's site view; the web project shown while the module's first
		// view is given the definition
		project("e9goweb").getFile("Model/WebModel/sv1/Properties.wr").setContents(new ByteArrayInputStream(("<SiteView id=\"" + web
				+ "#sv1\" name=\"Site View 1\"><Action id=\"" + web + "#sv1#act1\" name=\"Archive\" definition=\"" + module
				+ "#mov1#acd1\"/></SiteView>").getBytes(StandardCharsets.UTF_8)), true, false, null);
		IDE.openEditor(page, project("e9goweb").getFile("Model.wr"), "com.cyderex.ide.ui.editors.WebProjectEditor");
		project("e9gomod").getFile("Model/WebModel/mov1/Properties.wr").setContents(new ByteArrayInputStream(("<ModuleView id=\"" + module
				+ "#mov1\" name=\"Module Definitions 1\"><ActionDefinition id=\"" + module + "#mov1#acd1\" name=\"Archive\"/></ModuleView>")
				.getBytes(StandardCharsets.UTF_8)), true, false, null);
		page.closeAllEditors(false);
		MFMultiEditor webEditor = (MFMultiEditor) IDE.openEditor(page, project("e9goweb").getFile("Model.wr"),
				"com.cyderex.ide.ui.editors.WebProjectEditor");
		new GoToGenericModuleDefinitionAction(webEditor, (IAction) webEditor.getInputModel().getElementById(web + "#sv1#act1")).run();
		MFMultiEditor owner = (MFMultiEditor) page.getActiveEditor();
		assertEquals(project("e9gomod").getFile("Model.wr"), ((FileEditorInput) owner.getEditorInput()).getFile());
		assertEquals(owner.getInputModel().getElementById(module + "#mov1#acd1"), owner.getActiveGraphEditor().getGraphEditorInputElement());
	}

	@Test
	public void subProjectsAreAddedToTheEnterpriseProject() throws Exception {
		IProject ep = newEnterprise("e3corp", "e3corpdm");
		IProject web = project("e3corpweb");
		IProject module = project("e3corpmod");
		assertTrue(finish(new WebModelProjectWizard(), ep, named(web.getName())));
		assertTrue(finish(new ModuleProjectWizard(), ep, named(module.getName())));
		assertTrue(web.hasNature("com.cyderex.ide.WebModelNature"));
		String webFiles = EnterpriseEditions.modelFiles(web);
		assertTrue(webFiles, webFiles.contains("enterpriseProject=\"e3corp\"") && webFiles.contains("<SiteView"));
		assertTrue(EnterpriseEditions.modelFiles(module).contains("Module Definitions 1") && module.hasNature("com.cyderex.ide.ModuleNature"));
		assertTrue("the first web model is the default one", EnterpriseEditions.modelFiles(ep).matches("(?s).*<SubProject[^>]*default=\"true\".*"));

		// an existing web project is included
		IProject old = project("e3legacy");
		old.create(null);
		old.open(null);
		IProjectDescription description = old.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		old.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		// as the IDE writes it (no project id on a web project's root, attributes in double quotes)
		String xml = "<WebProject xmlns:gr=\"http://www.cyderex.com/2006/WebML/Graph\"><WebModel defaultLocale=\"lcl1\">"
				+ "<Locale id=\"lcl1\" language=\"en\"/></WebModel></WebProject>";
		old.getFile("Model.wr").create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true, null);
		Method select = IncludeWebProjectWizard.class.getClassLoader()
				.loadClass("com.cyderex.ide.ui.wizards.AbstractProjectWizardPage").getDeclaredMethod("setSelectedProject", IProject.class);
		select.setAccessible(true);
		assertTrue(finish(new IncludeWebProjectWizard(), ep, wizard -> {
			try {
				select.invoke(wizard.getPage("Web Project"), old);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}));
		assertTrue(workbench.watchdog.seen.toString(), workbench.watchdog.seen.isEmpty());
		assertTrue(model(ep), model(ep).contains("name=\"e3legacy\""));
		IEnterpriseProject enterprise = (IEnterpriseProject) EnterpriseCore.getDefault().getEPSubProject(ep);
		assertTrue(enterprise.getProjects().toString(), enterprise.getProjects().containsAll(Arrays.asList(web, module, old)));
		// the explorer shows them in the enterprise project's working set
		IWorkingSet set = EnterpriseUI.getDefault().getEnterpriseProjectWorkingSet(ep);
		PlatformUI.getWorkbench().getWorkingSetManager().removeWorkingSet(set);
		assertTrue(Arrays.asList(set.getElements()).containsAll(Arrays.asList(ep, web, module, old)));
	}

	/**
	 * The domain model may not take the enterprise project's name, and an enterprise project has one domain model; the
	 * sub-project wizard's page offers the enterprise projects only.
	 */
	@Test
	public void namesTheWizardsRefuse() throws Exception {
		EnterpriseProjectWizard same = enterpriseWizard("e3same", "e3same");
		assertFalse(finish(same, null, wizard -> {
		}));
		assertFalse("the domain model page is not complete", same.getPage("DataModelProjectCreationPage").isPageComplete());
		assertFalse(project("e3same").exists());

		IProject ep = newEnterprise("e3one", "e3onedm");
		DomainModelProjectWizard wizard = new DomainModelProjectWizard();
		List<Object> offered = new ArrayList<Object>();
		assertFalse(finish(wizard, ep, named("e3twodm").andThen(filled -> {
			for (TreeItem item : tree((Composite) filled.getPage("NewProjectPage").getControl()).getItems()) {
				offered.add(item.getData());
			}
		})));
		assertTrue(offered.toString(), offered.contains(ep) && !offered.contains(project("e3onedm")));
		assertEquals("The selected Enterprise Project already has a DomainModel Project.",
				wizard.getPage("NewProjectPage").getErrorMessage());
		assertFalse(project("e3twodm").exists());
	}

	/**
	 * The New dialog's wizards of the edition, as the product's perspective contributors leave them: Mobile Style, not Web
	 * Style, whose nature has no styling profile (a new Web Style project broke every later style build).
	 */
	@Test
	public void webStyleProjectWizardIsNotOffered() {
		SetMultimap<String, String> invalid = HashMultimap.create();
		for (IMFPerspectiveContributor contributor : MFUIPlugin.getMFUIContributorsByType(IMFPerspectiveContributor.class)) {
			contributor.getInvalidWizardIds(invalid);
		}
		assertTrue(invalid.toString(), invalid.containsValue(WebStyleProjectWizard.class.getName()));
		assertFalse(invalid.toString(), invalid.containsValue(MobileStyleProjectWizard.class.getName()));
	}
}
