/*
 * Builds a web project whose model is split into the multi-file layout, then checks what the
 * deploy tabs read from it and how a saved deploy launch configuration changes the values the
 * model shows. Setup parses the model text, runs the control-code update, writes the result to
 * Model.wr and has the persister write it back in the multi-file layout. It then asserts that one
 * part file appeared. Each test reads the model again through read, so it sees the files together
 * with any configuration saved before the call. Teardown reverses setup and also deletes the
 * components project that one test creates.
 */
package com.cyderex.ide.deploy.core;

import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.core.launching.LocalLaunchConfigurationDelegate;
import com.cyderex.ide.model.WebMLModelConverter;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.ui.wizards.UnitsProjectWizard;
import com.google.common.base.Supplier;

/**
 * The metadata the deploy tabs read: the value lists of a project's multi-file model
 * (WebProjectPropertiesProvider), the launch attribute / model attribute names, the task catalogue
 * and the Ant properties. With a deploy configuration selected in the model
 * (@localDeploy), the model shows the configuration's values through the expanders 007_core
 * registers (WebProject, db:Database, SMTPServer, CookieStorageProvider).
 */
public class DeployMetadataTest {

	/**
	 * localDeploy selects the deploy named shop, the name given to every launch configuration
	 * below. Each provider kind has one element, and the tests use their ids: db1, smtp1, csp1 and
	 * sdq1. The model's own values (8080, the localhost URL, smtp.model, modelKey, q.model) are
	 * what the tests see when no deploy applies.
	 */
	private static final String MODEL = "<WebProject xmlns:db='http://www.cyderex.com/2006/WebML/Database'"
			+ " name='Meta' httpPort='8080' localDeploy='shop' sample2='true'><ServiceDataProviders id='sdp'>"
			+ "<SMTPServer id='smtp1' name='Mail' url='smtp.model' port='25'/>"
			+ "<CookieStorageProvider id='csp1' name='Cookies' cookieName='c' encryptionKey='modelKey'/>"
			+ "<ServiceDataProvider id='sdq1' name='Queue' type='MailQueue' queueUrl='q.model'/></ServiceDataProviders>"
			+ "<DomainModel id='DomainModel'><db:Database id='db1' name='Orders DB' type='PostgreSQL 9' url='jdbc:postgresql://localhost/orders'/>"
			+ "<Class id='cls1' name='Customer' duration='persistent'><Attribute id='att1' name='name' type='string'/></Class>"
			+ "</DomainModel><WebModel id='wm'><SiteView id='sv1' name='Public'><Page id='sv1#page1' name='Home'/></SiteView>"
			+ "</WebModel></WebProject>";

	/**
	 * The web project under test, recreated under the same name for each test.
	 */
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("metashop");

	/**
	 * Only customProvidersOfAComponentsLibrary creates this project, so tearDown checks that it
	 * exists before deleting it.
	 */
	private final IProject units = ResourcesPlugin.getWorkspace().getRoot().getProject("metaunits");

	/**
	 * Reads through the webml persister, not from a registry, so every call sees what is stored
	 * along with the launch configurations saved so far.
	 */
	private static IMFRootElement read(IProject project) throws Exception {
		return MFRegistry.getModelPersister("webml").readModel(project.getFile("Model.wr"), new NullProgressMonitor())
				.getRootElement();
	}

	/** A web project whose model is saved in the multi-file layout, as the IDE keeps it. */
	@Before
	public void setUp() throws Exception {
		acceptLicence();
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		// The text is parsed with a plain SAX reader and passed through updateControlCode, so the
		// file holds the updated form.
		Document doc = new SAXReader().read(new StringReader(MODEL));
		WebMLModelConverter.updateControlCode(doc);
		IFile modelFile = project.getFile("Model.wr");
		modelFile.create(new ByteArrayInputStream(doc.asXML().getBytes(StandardCharsets.UTF_8)), true, null);
		// Writing the model read from the single file back to Model.wr produces the multi-file
		// layout; the next line checks this by one of the part files.
		MFRegistry.getModelPersister("webml").writeModel(read(project), modelFile, true);
		assertTrue(project.getFile("Model/DomainModel/Properties.wr").exists());
	}

	@After
	public void tearDown() throws Exception {
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		if (units.exists()) {
			units.delete(true, true, null);
		}
		clearLicence();
	}

	/**
	 * A provider list is a pair of suppliers: first gives the display labels, second the values,
	 * which are element ids.
	 */
	private static List<String> labels(ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> list) {
		return list.first.get();
	}

	private static List<String> values(ImmutablePair<Supplier<List<String>>, Supplier<List<String>>> list) {
		return list.second.get();
	}

	@Test
	public void tabsReadTheProvidersOfTheModel() throws Exception {
		// setProject gives the provider the project that the calls without a project argument,
		// getMainDatabases and getWebProjectRoot, work on.
		WebProjectPropertiesProvider provider = new WebProjectPropertiesProvider();
		provider.setProject(project);

		// Labels are the elements' names and values are their ids, so Orders DB pairs with db1.
		assertEquals(Arrays.asList("Orders DB"), labels(provider.getDatabases(project)));
		assertEquals(Arrays.asList("db1"), values(provider.getDatabases(project)));
		assertEquals(Arrays.asList("db1"), values(provider.getMainDatabases()));
		assertEquals(Arrays.asList("Mail"), labels(provider.getSMTPServers(project)));
		assertEquals(Arrays.asList("smtp1"), values(provider.getSMTPServers(project)));
		assertEquals(Arrays.asList("csp1"), values(provider.getCookieStorageProviders(project)));
		// getWebProjectRoot exposes the model root, so attributes can be read straight from the
		// elements found by id.
		assertEquals("jdbc:postgresql://localhost/orders",
				provider.getWebProjectRoot().getChildByIdRecursively("db1").get("url"));
		assertEquals("8080", provider.getWebProjectRoot().get("httpPort"));

		// the launch attributes of the tabs and the model attributes they stand for
		assertSame(DeployLaunchAttribute.DATABASE_MAPPING_URL, WebProjectPropertiesProvider.getLaunchAttribute("url", "Database"));
		assertEquals("encryptionKey", WebProjectPropertiesProvider.getModelAttributeName(
				DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER_ENCRYPTION_KEY, "CookieStorageProvider"));
		assertSame(Boolean.class, WebProjectPropertiesProvider.getNativeAttributeType(DeployLaunchAttribute.SMTP_USE_SSL));
	}

	/** The task catalogue of the Tasks tab: documentation is run from its own wizard, not offered in a plan. */
	@Test
	public void taskCatalogueAndAntProperties() throws Exception {
		// getAvailableTypes leaves this type out, yet getType still finds it by its name.
		assertFalse(DeploymentTaskType.getAvailableTypes().contains(DeploymentTaskType.GENERATE_DOCUMENTATION));
		assertSame(DeploymentTaskType.GENERATE_DOCUMENTATION, DeploymentTaskType.getType("Generate Documentation"));
		assertSame(DeploymentTaskType.WAR, DeploymentTaskType.getType("WAR"));
		assertEquals("fileName", DeploymentTaskType.WAR.mainAttrName);

		// the Ant task's user properties are kept in one attribute, separators doubled inside names and values
		AntProperty pipe = new AntProperty("path");
		pipe.setValue("a|b");
		AntProperty equal = new AntProperty("expr");
		equal.setValue("x=y");
		String stored = AntProperty.computeNewValue(Arrays.asList(pipe, equal));
		// Sets are compared, so the order of the properties in the stored string does not matter.
		assertEquals(new HashSet<AntProperty>(Arrays.asList(pipe, equal)), AntProperty.get(stored));

		// the properties of the Ant preferences are shown but never written into the task
		Set<AntProperty> all = new HashSet<AntProperty>(AntProperty.getSystemProperties());
		for (AntProperty property : all) {
			// Every system property must carry the isSystem flag.
			assertTrue(property.toString(), property.isSystem);
		}
		all.add(pipe);
		// Adding pipe to the system properties and storing the whole set gives the same string as
		// storing pipe alone.
		assertEquals(AntProperty.computeNewValue(Arrays.asList(pipe)), AntProperty.computeNewValue(all));
	}

	/** A user property left without a value, written last, is still there when the task is read back. */
	@Test
	public void antPropertyWithoutValueIsKept() throws Exception {
		AntProperty path = new AntProperty("path");
		path.setValue("lib");
		AntProperty debug = new AntProperty("debug");
		String stored = AntProperty.computeNewValue(Arrays.asList(path, debug));
		assertEquals(new HashSet<AntProperty>(Arrays.asList(path, debug)), AntProperty.get(stored));
	}

	@Test
	public void modelShowsTheValuesOfTheSelectedDeploy() throws Exception {
		// The configuration is named shop, the deploy the model's localDeploy selects, so its
		// values take the place of the model's once it is saved.
		ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(LocalLaunchConfigurationDelegate.TYPE_ID), project, "shop",
				DeployConstants.LaunchMode.DEPLOY);
		configuration.setAttribute(DeployLaunchAttribute.HTTP_PORT.getKey(), "9090");
		// Provider values are keyed per element: perProvider puts the element's id into the
		// attribute key.
		configuration.setAttribute(perProvider(DeployLaunchAttribute.DATABASE_MAPPING_URL, "db1"), "jdbc:postgresql://deployed/orders");
		configuration.setAttribute(perProvider(DeployLaunchAttribute.SMTP_URL, "smtp1"), "smtp.deployed");
		configuration.setAttribute(perProvider(DeployLaunchAttribute.COOKIE_STORAGE_PROVIDER_ENCRYPTION_KEY, "csp1"), "deployKey");
		// doSave stores the configuration, so the read below, which goes through the persister,
		// sees it.
		configuration.doSave();

		IMFRootElement root = read(project);
		// Each value is now the configuration's: 9090 in place of 8080, the deployed URL,
		// smtp.deployed and deployKey.
		assertEquals("9090", root.valueOf("@httpPort"));
		assertEquals("jdbc:postgresql://deployed/orders", root.getElementById("db1").valueOf("@url"));
		assertEquals("smtp.deployed", root.getElementById("smtp1").valueOf("@url"));
		assertEquals("deployKey", root.getElementById("csp1").valueOf("@encryptionKey"));
		// names are the model's own
		assertEquals("Orders DB", root.getElementById("db1").valueOf("@name"));

		// no deploy selected: the model's values
		((MFElement) root).setAttribute("localDeploy", "");
		assertEquals("8080", root.valueOf("@httpPort"));
		assertEquals("jdbc:postgresql://localhost/orders", root.getElementById("db1").valueOf("@url"));
		assertEquals("modelKey", root.getElementById("csp1").valueOf("@encryptionKey"));
	}

	/** A deploy cancelled while its environment is prepared leaves the model showing the configuration's values. */
	@Test
	public void cancelledPreparationKeepsTheDeployValues() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(LocalLaunchConfigurationDelegate.TYPE_ID), project, "shop",
				DeployConstants.LaunchMode.DEPLOY);
		configuration.setAttribute(DeployLaunchAttribute.HTTP_PORT.getKey(), "9090");
		configuration.doSave();
		DeployContext context = new DeployContext(project, false);
		NullProgressMonitor monitor = new NullProgressMonitor();
		// The monitor is cancelled before prepareEnvironment runs, so the preparation starts
		// already cancelled.
		monitor.setCanceled(true);

		DeployHelper.prepareEnvironment(context, monitor);
		// The root the context holds still shows 9090 from the saved configuration, not the
		// model's 8080.
		assertEquals("9090", context.getRootElement().valueOf("@httpPort"));
	}

	/**
	 * A service data provider of a type a components library defines (legacy components project, component
	 * descriptor with a ServiceDataProvider): listed for the Providers tab, and shown with the configuration's value.
	 */
	@Test
	public void customProvidersOfAComponentsLibrary() throws Exception {
		// Creates a components project whose Components/Mailer/Component.xml declares the
		// MailQueue provider type with one queueUrl property.
		UnitsProjectWizard.createProject(ResourcesPlugin.getWorkspace().newProjectDescription(units.getName()), units,
				new NullProgressMonitor());
		units.getFolder("Components/Mailer").create(true, true, null);
		String descriptor = "<Component id='Mailer'><ServiceDataProvider type='MailQueue'>"
				+ "<StringProperty attributeName='queueUrl' label='Queue URL'/></ServiceDataProvider></Component>";
		units.getFile("Components/Mailer/Component.xml").create(
				new ByteArrayInputStream(descriptor.getBytes(StandardCharsets.UTF_8)), true, null);
		IServiceDataProviderType<?, ?, ?> type = null;
		// The type may not be known right after the file is created. The loop pumps UI events,
		// asks for the type and sleeps 100 ms, for at most 30 seconds, and stops as soon as the
		// type is found.
		for (long deadline = System.currentTimeMillis() + 30000; type == null && System.currentTimeMillis() < deadline;) {
			while (Display.getCurrent().readAndDispatch()) {
			}
			type = UnitHelper.getServiceDataProviderType("MailQueue", null, ComponentsProjectType.WEB_OLD);
			Thread.sleep(100);
		}
		assertNotNull("the library's provider type", type);

		WebProjectPropertiesProvider provider = new WebProjectPropertiesProvider();
		provider.setProject(project);
		// The provider lists the model's MailQueue element, with its name Queue as label and its
		// id sdq1 as value.
		CustomServerInfo queue = provider.getCustomServers("MailQueue", project).iterator().next();
		assertEquals("Queue", queue.label);
		assertEquals("sdq1", queue.value);

		ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(LocalLaunchConfigurationDelegate.TYPE_ID), project, "shop",
				DeployConstants.LaunchMode.DEPLOY);
		// The launch attribute for queueUrl comes from the type just found; its key gets the
		// provider id inserted in the same way perProvider does it.
		String key = OtherServiceLaunchAttributeProvider.get("MailQueue", "queueUrl", type).getKey();
		configuration.setAttribute(key.replaceFirst("\\.", ".\\$sdq1\\$."), "q.deployed");
		configuration.doSave();
		// The model read again shows q.deployed in place of its own q.model.
		assertEquals("q.deployed", read(project).getElementById("sdq1").valueOf("@queueUrl"));
	}

	/** The key the Providers tab writes for one provider: the provider's id after the first key token. */
	private static String perProvider(DeployLaunchAttribute attribute, String id) {
		// For example, a key a.b.c with id db1 becomes a.$db1$.b.c. replaceFirst takes a regular
		// expression, so the dot is escaped, and the dollar signs are escaped in the replacement.
		return attribute.getKey().replaceFirst("\\.", ".\\$" + id + "\\$.");
	}
}
