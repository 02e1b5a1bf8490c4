/*
 * Runs a CydeRex Cloud deploy launch against a local cloud server after mapping the model's
 * database on the Providers tab, then checks the files the server holds for the deployed
 * application. setUp creates an account on the server through post(), adds a free application
 * "shop", registers the service and the listener, and writes a model with one Derby database in
 * the layout the tab reads; tearDown reverses these steps. The test adds a second application
 * "blog" with a MySQL database and picks "blogdb" for "Shop DB" in a launch dialog. It then
 * launches the applied configuration and reads the deployed database descriptor.
 */
package com.cyderex.ide.deploy.core.launching;

import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static com.cyderex.ide.deploy.DeployTests.launchAndWait;
import static com.cyderex.ide.deploy.DeployTests.storeVariables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.cloud.CydeRexCloudClientFactory;
import com.cyderex.cloud.model.CydeRexCloudService;
import com.cyderex.commons.eclipse.ui.launching.ComboLaunchBinding;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.eclipse.cloud.core.CloudCore;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.DeployTests.Recorder;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.ui.launching.tabs.ProvidersTabTest;
import com.cyderex.stubs.cloud.CloudServer;

/**
 * A "CydeRex Cloud" configuration generates the project, wakes the suspended free application of
 * the account and uploads the generated application to its controller (the cloud stand-in, started here on a
 * free port and named by the cloud address setting); the model's database, mapped on the Providers tab to a cloud
 * database of the account, is the deployed application's.
 */
public class CloudLaunchTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("cloudshop");
	private Map<String, String> savedVariables;
	private File workDir;
	private CloudServer server;
	private CydeRexCloudService account;

	private final Recorder listener = new Recorder(false);

	/**
	 * Sends body as a JSON POST to the server and returns the response text. The key headers are
	 * added only once account is set, so the call that creates the account goes without them.
	 */
	private String post(String path, JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		if (account != null) {
			connection.setRequestProperty("X-Api-Key", account.getApiKey());
			connection.setRequestProperty("X-Secret-Key", account.getSecretKey());
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws an IOException on an error status, so a refused request fails the
		// caller instead of returning an error body.
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	/** Reading the model is behind the licence: the state an accepted licence leaves. */
	@Before
	public void setUp() throws Exception {
		acceptLicence();
		workDir = Files.createTempDirectory("cloud").toFile();
		savedVariables = storeVariables("deploy_loc", new File(workDir, "deploy").getPath(),
				"webapps_loc", new File(workDir, "webapps").getPath());
		// Port 0 lets the server take a free port; deployed applications are kept under the cloud
		// folder and read back through getDeployDir.
		server = new CloudServer(0, new File(workDir, "cloud"));
		server.start();
		// The launch's cloud client is directed to the local server by this property, while post()
		// builds its URLs from the server directly.
		System.setProperty(CydeRexCloudClientFactory.URL_PROPERTY, server.getUrl());
		// The keys come from the server's answer to /accounts, so the service entry can only be
		// built after that call.
		JSONObject keys = new JSONObject(post("/accounts", new JSONObject().put("name", "Acme")));
		account = new CydeRexCloudService(CloudCore.newId(), "Acme cloud", keys.getString("apiKey"), keys.getString("secretKey"));
		// The free application "shop" in domain acme is the launch's target; its files are later
		// read from the acme/shop deploy folder.
		post("/domains/acme/applications", new JSONObject().put("name", "shop").put("free", true));
		CloudCore.getDefault().addCloudService(account);
		DeployCore.getDefault().addDeployListener(listener);

		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		// The database has id db1 and name "Shop DB": the tab lists it by name, and the deployed
		// descriptor, WEB-INF/descr/db1.xml, is named by the id.
		String model = "<WebProject xmlns:db='http://www.cyderex.com/2006/WebML/Database' name='Shop'><ServiceDataProviders id='sdp'/>"
				+ "<DomainModel id='DomainModel'><db:Database id='db1' name='Shop DB' type='Apache Derby' url='jdbc:derby://localhost:50101/Shop'/>"
				+ "</DomainModel><WebModel id='wm'>"
				+ "<SiteView id='sv1' name='Public'><Page id='sv1#page1' name='Home'/></SiteView></WebModel></WebProject>";
		IFile modelFile = project.getFile("Model.wr");
		modelFile.create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);
		// kept in the multi-file layout, as the IDE keeps it (the Providers tab lists the databases of its files)
		IModelPersister persister = MFRegistry.getModelPersister("webml");
		// The file just created is read and written back through the webml persister.
		persister.writeModel(persister.readModel(modelFile, new NullProgressMonitor()).getRootElement(), modelFile, true);
	}

	@After
	public void tearDown() throws Exception {
		DeployCore.getDefault().removeDeployListener(listener);
		CloudCore.getDefault().deleteCloudService(account);
		System.clearProperty(CydeRexCloudClientFactory.URL_PROPERTY);
		server.stop();
		WRVariablesUtils.storeVariables(savedVariables);
		// Unregistered before deletion, so the next test's project of the same name starts without
		// this model.
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		FileUtils.deleteQuietly(workDir);
		clearLicence();
	}

	@Test
	public void deploysTheGeneratedApplication() throws Throwable {
		// the account's other application, made with a database of its own
		post("/domains/acme/applications", new JSONObject().put("name", "blog").put("database", new JSONObject().put("databaseName",
				"blogdb").put("type", "MySQL").put("privateHost", "db.blog").put("jdbcPort", "3307").put("username", "blogger")));
		ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(CydeRexCloudLaunchConfigurationDelegate.TYPE_ID), project, null,
				DeployConstants.LaunchMode.DEPLOY);
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_SERVICE.getKey(), account.getId());
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_APPLICATION.getKey(), "shop");
		final List<String> offered = new ArrayList<String>();
		// The one-element array and the final list let the dialog callback hand its results out of
		// the lambda.
		final ILaunchConfiguration[] applied = { null };
		// the Providers tab maps the model's database to the cloud database that "blog" has
		ProvidersTabTest.inDialog(configuration.doSave().getFile(), dialog -> {
			ILaunchConfigurationTab providers = ProvidersTabTest.tab(dialog, "Providers");
			TreeViewer tree = ProvidersTabTest.providersTree(providers);
			// Selecting the item labelled "Shop DB" shows that database's fields, the cloud
			// database field among them.
			tree.setSelection(new StructuredSelection(ProvidersTabTest.item(tree.getTree().getItems(), "Shop DB").getData()), true);
			Label label = ProvidersTabTest.field(providers, DeployLaunchAttribute.DATABASE_CLOUD, ComboLaunchBinding.class).getLabel();
			List<Control> row = Arrays.asList(label.getParent().getChildren());
			// The combo is taken as the control right after the field's label among the label's
			// siblings, so this relies on label and combo sharing a parent in that order.
			Combo cloudDatabase = (Combo) row.get(row.indexOf(label) + 1);
			offered.addAll(Arrays.asList(cloudDatabase.getItems()));
			cloudDatabase.select(offered.indexOf("blogdb"));
			// In SWT a programmatic select fires no Selection event, so the event is sent by hand
			// for the tab to register the choice.
			cloudDatabase.notifyListeners(SWT.Selection, new Event());
			// apply returns the configuration as the dialog saved it, and that one, not the
			// working copy, is launched below.
			applied[0] = ProvidersTabTest.apply(dialog);
		});
		// The combo lists "None" first, then acme_shop and the blog application's blogdb.
		assertEquals(Arrays.asList("None", "acme_shop", "blogdb"), offered);
		launchAndWait(listener, () -> applied[0].launch("cyderexBuild", new NullProgressMonitor(), false));

		assertEquals("done", listener.outcome);
		// The deploy folder for acme/shop must hold a web.xml and the page file sv1_page1.html,
		// named from the page id sv1#page1.
		File deployed = server.getDeployDir("acme", "shop");
		assertTrue(new File(deployed, "WEB-INF/web.xml").isFile());
		assertTrue(new File(deployed, "sv1_page1.html").isFile());
		// The descriptor for db1 must carry the cloud database name, runtime URL and user of
		// blog's database, not the model's Derby URL.
		Element database = new SAXReader().read(new File(deployed, "WEB-INF/descr/db1.xml")).getRootElement();
		assertEquals("blogdb", database.attributeValue("cloudDbName"));
		assertEquals("jdbc:mysql://db.blog:3307/blogdb", database.attributeValue("runtimeURL"));
		assertEquals("blogger", database.attributeValue("runtimeUsername"));
	}
}
