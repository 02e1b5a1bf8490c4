package com.cyderex.ide.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.WebMLModelConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * In the Enterprise edition the Import > Web Project into Enterprise Project wizard
 * (WebToEnterpriseImportProjectWizard, EnterpriseProjectFiller) splits a web project into the enterprise project's
 * sub-projects: its classes into the domain-model project, the site views checked (and its context parameters, not made
 * shared) into a new WebModel project named after both projects; WebModelProjectCloner copies a WebModel sub-project.
 */
public class EnterpriseImportEditionTest {

	@ClassRule
	public static final TestRule EDITION = EnterpriseEditions.enterpriseEdition();

	@Rule
	public final EnterpriseEditions.Workbench workbench = new EnterpriseEditions.Workbench();

	private IProject project(IProject project) {
		workbench.projects.add(0, project);
		return project;
	}

	/** A web project (the enterprise import's kind) holding the model given, stamped as the IDE does. */
	private IProject webProject(String name, String xml) throws Exception {
		IProject project = project(ResourcesPlugin.getWorkspace().getRoot().getProject(name));
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		Document doc = DocumentHelper.parseText(xml);
		WebMLModelConverter.updateControlCode(doc);
		project.getFile("Model.wr").create(new ByteArrayInputStream(doc.asXML().getBytes(StandardCharsets.UTF_8)), true, null);
		return project;
	}

	/**
	 * Import > Web Project into Enterprise Project on the web project, as its dialog's Finish does, the site view named
	 * checked on its views page; answers whether it finished.
	 */
	private boolean importInto(IProject web, IProject enterprise, String siteView) throws Exception {
		WebToEnterpriseImportProjectWizard wizard = new WebToEnterpriseImportProjectWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(web));
		// the target as chosen on the wizard's Enterprise Project page
		Method target = WebToEnterpriseImportProjectWizard.class.getDeclaredMethod("setTargetProject", IProject.class);
		target.setAccessible(true);
		target.invoke(wizard, enterprise);
		boolean finished;
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			// the views page, shown, computes what goes where
			dialog.showPage(wizard.getPage("Web2EPViewsWizardPage"));
			// the site view the user checks there goes to the new WebModel project
			Field context = WebToEnterpriseImportProjectWizard.class.getDeclaredField("context");
			context.setAccessible(true);
			for (WebToEnterpriseImportProjectWizardContext.MergingView view : ((WebToEnterpriseImportProjectWizardContext) context
					.get(wizard)).getMergingViews()) {
				view.setChecked(siteView.equals(view.view.valueOf("@name")));
			}
			finished = wizard.performFinish();
		} finally {
			dialog.close();
		}
		// the question whether to open the new project comes later (asyncExec): the watchdog answers it
		workbench.watchdog.settle();
		return finished;
	}

	@Test
	public void webProjectIsSplitIntoTheSubProjects() throws Exception {
		IProject enterprise = project(EnterpriseEditions.create(null, "com.cyderex.ide.EnterpriseNature", "m3ent"));
		IProject domainModel = project(EnterpriseEditions.create(enterprise, "com.cyderex.ide.DataModelNature", "m3entdm"));
		IProject web = webProject("m3shop", "<WebProject id='prj' name='m3shop' xmlns:gr='http://www.cyderex.com/2006/WebML/Graph'><DomainModel id='dm'>"
				+ "<Class id='cls1' name='Customer' duration='persistent' gr:x='40' gr:y='30'><Attribute id='att1' name='oid' type='integer' key='true'/></Class>"
				+ "<Class id='cls2' name='Order' duration='persistent' gr:x='300' gr:y='30'><Attribute id='att2' name='oid' type='integer' key='true'/></Class>"
				+ "<Association id='as1' name='Orders' sourceClass='cls1' targetClass='cls2'>"
				+ "<AssociationRole1 id='as1r1' name='CustomerToOrder' maxCard='N'/><AssociationRole2 id='as1r2' name='OrderToCustomer' maxCard='1'/>"
				+ "</Association></DomainModel><WebModel id='wm' defaultLocale='lcl1'><Locale id='lcl1' language='en' country='US'/>"
				+ "<ContextParameter id='ctx1' name='shopLang' type='string'/>"
				+ "<SiteView id='sv1' name='Storefront'><Page id='sv1#page1' name='Home'/></SiteView></WebModel></WebProject>");
		IProject webModel = project(ResourcesPlugin.getWorkspace().getRoot().getProject("m3ent_m3shop"));

		assertTrue(importInto(web, enterprise, "Storefront"));
		assertTrue(webModel.hasNature("com.cyderex.ide.WebModelNature"));
		String webModelFiles = EnterpriseEditions.modelFiles(webModel);
		assertTrue(webModelFiles, webModelFiles.contains("\"Storefront\"") && webModelFiles.contains("\"shopLang\""));
		String domainModelFiles = EnterpriseEditions.modelFiles(domainModel);
		assertTrue(domainModelFiles, domainModelFiles.contains("\"Customer\""));
		// the domain model's files, read back as the IDE reads them (the model dropped), hold the
		// classes and their association once
		MFPlugin.getDefault().unregisterModel(domainModel.getFile("Model.wr"));
		IWebProject read = (IWebProject) MFRegistry.getModelPersister("webml").readModel(domainModel.getFile("Model.wr"), null).rootElement;
		assertEquals(domainModelFiles, 2, read.selectElements("//Class[@name = 'Customer' or @name = 'Order']").size());
		assertEquals(domainModelFiles, 1, read.selectElements("//Association").size());
		assertTrue(EnterpriseEditions.modelFiles(enterprise).contains("name=\"m3ent_m3shop\""));
	}

	/**
	 * The Book Store sample, whose project holds its database, is imported whole: the database goes
	 * with the classes into the domain-model project (the Databases configuration page keeping it separate), the classes
	 * mapped on it there, its site view into the new WebModel project.
	 */
	@Test
	public void sampleWithItsDatabaseIsImported() throws Exception {
		IProject enterprise = project(EnterpriseEditions.create(null, "com.cyderex.ide.EnterpriseNature", "s3ent"));
		IProject domainModel = project(EnterpriseEditions.create(enterprise, "com.cyderex.ide.DataModelNature", "s3entdm"));
		IProject web;
		try (InputStream in = Platform.getBundle("com.cyderex.ide.ui.samples").getEntry("Resources/WebProjects/BookStore/Model.wr").openStream()) {
			web = webProject("s3books", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		IProject webModel = project(ResourcesPlugin.getWorkspace().getRoot().getProject("s3ent_s3books"));
		assertTrue(importInto(web, enterprise, "Public"));
		String domainModelFiles = EnterpriseEditions.modelFiles(domainModel);
		String db = domainModelFiles.replaceAll("(?s).*<db:Database [^>]*id=\"([^\"]+)\".*", "$1");
		assertTrue(domainModelFiles, domainModelFiles.contains("name=\"BookStore Database\"")
				&& domainModelFiles.contains("name=\"Book\"") && domainModelFiles.contains("db:database=\"" + db + "\""));
		assertTrue(EnterpriseEditions.modelFiles(webModel).contains("name=\"Public\""));
	}

	/**
	 * The Book Store and then the Acme sample, whose models hold the same ids (db1, cls1...), are imported
	 * into one enterprise project, each database kept separate in a package of its project's name: the domain-model
	 * project's files, read back, hold both databases and both packages under ids of their own, each class mapped on the
	 * database of its sample (the second import failed with "Database element with id ...#db1 already exists").
	 */
	@Test
	public void secondSampleWithTheSameIdsIsImported() throws Exception {
		IProject enterprise = project(EnterpriseEditions.create(null, "com.cyderex.ide.EnterpriseNature", "t9ent"));
		IProject domainModel = project(EnterpriseEditions.create(enterprise, "com.cyderex.ide.DataModelNature", "t9entdm"));
		for (String sample : new String[] { "BookStore", "Acme" }) {
			IProject web;
			try (InputStream in = Platform.getBundle("com.cyderex.ide.ui.samples").getEntry("Resources/WebProjects/" + sample + "/Model.wr")
					.openStream()) {
				web = webProject("t9" + sample, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			project(ResourcesPlugin.getWorkspace().getRoot().getProject("t9ent_t9" + sample));
			assertTrue(sample, importInto(web, enterprise, "Public"));
		}
		MFPlugin.getDefault().unregisterModel(domainModel.getFile("Model.wr"));
		IWebProject read = (IWebProject) MFRegistry.getModelPersister("webml").readModel(domainModel.getFile("Model.wr"), null).rootElement;
		String files = EnterpriseEditions.modelFiles(domainModel);
		String books = read.selectSingleElement("//db:Database[@name = 'BookStore Database']").valueOf("@id");
		String acme = read.selectSingleElement("//db:Database[@name = 'Acme Database']").valueOf("@id");
		assertFalse(files, books.equals(acme));
		assertFalse(files, read.selectSingleElement("//Package[@name = 't9BookStore']").valueOf("@id")
				.equals(read.selectSingleElement("//Package[@name = 't9Acme']").valueOf("@id")));
		assertEquals(files, books, read.selectSingleElement("//Class[@name = 'Book']").valueOf("@db:database"));
		assertEquals(files, acme, read.selectSingleElement("//Class[@name = 'Product']").valueOf("@db:database"));
	}

	/**
	 * A web project is imported into an enterprise project whose projects' editors the user opened
	 * and closed (their models stay loaded, without the id provider the editor gave them): the import saves the
	 * domain-model project again with no failure logged (NullPointerException at
	 * EnterpriseElementsPromoter.resaveTargetProjectAsMultiFile), and the new WebModel project opens with the domain
	 * model's classes and its site view once.
	 */
	@Test
	public void webProjectIsImportedAfterTheEditorsClosed() throws Exception {
		IProject enterprise = project(EnterpriseEditions.create(null, "com.cyderex.ide.EnterpriseNature", "e4ent"));
		IProject domainModel = project(EnterpriseEditions.create(enterprise, "com.cyderex.ide.DataModelNature", "e4entdm"));
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		for (IProject project : new IProject[] { enterprise, domainModel }) {
			IDE.openEditor(page, project.getFile("Model.wr"), "com.cyderex.ide.ui.editors.WebProjectEditor");
		}
		page.closeAllEditors(false);
		IProject web = webProject("e4shop", "<WebProject id='prj' name='e4shop'><DomainModel id='dm'>"
				+ "<Class id='cls1' name='Customer' duration='persistent'><Attribute id='att1' name='oid' type='integer' key='true'/></Class>"
				+ "</DomainModel><WebModel id='wm' defaultLocale='lcl1'><Locale id='lcl1' language='en' country='US'/>"
				+ "<SiteView id='sv1' name='Storefront'><Page id='sv1#page1' name='Home'/></SiteView></WebModel></WebProject>");
		IProject webModel = project(ResourcesPlugin.getWorkspace().getRoot().getProject("e4ent_e4shop"));
		List<String> failures = new ArrayList<String>();
		ILogListener log = (status, plugin) -> {
			if (status.getException() != null && status.getPlugin().startsWith("com.cyderex")) {
				failures.add(status.getMessage());
			}
		};
		Platform.addLogListener(log);
		try {
			assertTrue(importInto(web, enterprise, "Storefront"));
		} finally {
			Platform.removeLogListener(log);
		}
		assertTrue(failures.toString(), failures.isEmpty());
		MFMultiEditor editor = (MFMultiEditor) IDE.openEditor(page, webModel.getFile("Model.wr"), "com.cyderex.ide.ui.editors.WebProjectEditor");
		assertEquals(1, editor.getInputModel().selectElements("DomainModel//Class[@name = 'Customer']").size());
		assertEquals(1, editor.getInputModel().selectElements("WebModel/SiteView[@name = 'Storefront']").size());
	}

	/**
	 * A key of the enterprise project's bundle has an empty text and the web project's bundle gives it one:
	 * the import fills that entry, and the bundle holds the key once (a second entry for it was appended).
	 */
	@Test
	public void bundleEntryWithAnEmptyTextIsFilledOnce() throws Exception {
		IProject enterprise = project(EnterpriseEditions.create(null, "com.cyderex.ide.EnterpriseNature", "b5ent"));
		project(EnterpriseEditions.create(enterprise, "com.cyderex.ide.DataModelNature", "b5entdm"));
		IProject web = webProject("b5shop", "<WebProject id='prj' name='b5shop'><DomainModel id='dm'>"
				+ "<Class id='cls1' name='Customer' duration='persistent'><Attribute id='att1' name='oid' type='integer' key='true'/></Class>"
				+ "</DomainModel><WebModel id='wm' defaultLocale='lcl1'><Locale id='lcl1' language='en' country='US'/>"
				+ "<SiteView id='sv1' name='Storefront'><Page id='sv1#page1' name='Home'/></SiteView></WebModel></WebProject>");
		project(ResourcesPlugin.getWorkspace().getRoot().getProject("b5ent_b5shop"));
		for (IProject project : new IProject[] { web, enterprise }) {
			if (!project.getFolder("Config").exists()) {
				project.getFolder("Config").create(true, true, null);
			}
			String entry = "<Bundle><Entry key='greeting'>" + (project == web ? "Hello" : "") + "</Entry></Bundle>";
			project.getFile("Config/ProjectBundle_it.xml").create(new ByteArrayInputStream(entry.getBytes(StandardCharsets.UTF_8)), true, null);
		}
		assertTrue(importInto(web, enterprise, "Storefront"));
		String bundle = EnterpriseEditions.text(enterprise.getFile("Config/ProjectBundle_it.xml"));
		assertEquals(bundle, 1, bundle.split("key=\"greeting\"").length - 1);
		assertTrue(bundle, bundle.contains(">Hello<"));
	}

	/** WebModelProjectCloner (a public call): the copy is a new WebModel sub-project whose ids carry its own project id. */
	@Test
	public void webModelProjectIsCloned() throws Exception {
		IProject enterprise = project(EnterpriseEditions.create(null, "com.cyderex.ide.EnterpriseNature", "c3ent"));
		project(EnterpriseEditions.create(enterprise, "com.cyderex.ide.DataModelNature", "c3entdm"));
		IProject web = project(EnterpriseEditions.create(enterprise, "com.cyderex.ide.WebModelNature", "c3web"));
		String id = DocumentHelper.parseText(EnterpriseEditions.text(web.getFile("Model.wr"))).getRootElement().attributeValue("id");
		IProject copy = project(ResourcesPlugin.getWorkspace().getRoot().getProject("c3web2"));
		WebModelProjectCloner.clone(web, copy, enterprise, null);
		String copied = EnterpriseEditions.modelFiles(copy);
		String copyId = DocumentHelper.parseText(EnterpriseEditions.text(copy.getFile("Model.wr"))).getRootElement().attributeValue("id");
		assertFalse(id.equals(copyId));
		assertTrue(copied, copied.contains("<Locale id=\"" + copyId + "#lcl1\"") && !copied.contains(id + "#"));
		assertTrue(copy.hasNature("com.cyderex.ide.WebModelNature"));
		assertTrue(EnterpriseEditions.modelFiles(enterprise).contains("name=\"c3web2\""));
	}

	/** The new WebModel project is named enterprise_web, with a number when that project exists. */
	@Test
	public void webModelProjectNameAvoidsExistingProjects() throws Throwable {
		IProject enterprise = project(EnterpriseEditions.create(null, "com.cyderex.ide.EnterpriseNature", "n3ent"));
		project(EnterpriseEditions.create(enterprise, "com.cyderex.ide.DataModelNature", "n3entdm"));
		IProject web = webProject("n3shop", "<WebProject id='prj'><WebModel id='wm'/></WebProject>");
		WebToEnterpriseImportProjectWizardContext context = new WebToEnterpriseImportProjectWizardContext("test");
		context.setSourceProject(web);
		context.setTargetProject(enterprise);
		assertEquals("n3ent_n3shop", context.getWebModelProjectName());
		project(ResourcesPlugin.getWorkspace().getRoot().getProject("n3ent_n3shop")).create(null);
		context.setSourceProject(null);
		context.setSourceProject(web);
		assertEquals("n3ent_n3shop_1", context.getWebModelProjectName());
		context.dispose();
	}
}
