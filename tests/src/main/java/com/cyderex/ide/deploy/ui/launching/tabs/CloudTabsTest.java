/*
 * Opens cloud deploy configurations of a web project in the launch configurations dialog and reads
 * the Cloud Account group of its first tab; each cloud account is served by a server the test
 * starts. configuration registers an account and saves a configuration naming its application,
 * environment and bucket. open runs the dialog as the default open action does and, from a UI
 * timer, hands it to a callback once its tabs show the configuration. The callback calls record,
 * which appends to the shared lists, and may call click, which answers the dialog a creation link
 * opens; the lists are checked after the dialog closes.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import static com.cyderex.ide.deploy.DeployTests.CLOSE_DIALOGS;
import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jgit.util.FS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.amazonaws.services.elasticbeanstalk.model.CreateApplicationVersionRequest;
import com.amazonaws.services.elasticbeanstalk.model.CreateEnvironmentRequest;
import com.amazonaws.services.s3.model.Bucket;
import com.cyderex.cloud.CydeRexCloudClientFactory;
import com.cyderex.cloud.model.AmazonElasticBeanstalkService;
import com.cyderex.cloud.model.CydeRexCloudService;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.cloud.model.OpenShiftApplication;
import com.cyderex.cloud.model.OpenShiftService;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.eclipse.cloud.core.CloudCore;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.launching.AmazonElasticBeanstalkLaunchConfigurationDelegate;
import com.cyderex.ide.deploy.core.launching.CydeRexCloudLaunchConfigurationDelegate;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.core.launching.OpenShiftLaunchConfigurationDelegate;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.stubs.aws.AwsServer;
import com.cyderex.stubs.cloud.CloudServer;
import com.cyderex.stubs.openshift.OpenShiftServer;

/**
 * A cloud configuration opens in the Build configurations dialog with the cloud account part
 * (CloudMainTab / CloudServicePart) listing what the account holds: Elastic Beanstalk applications, environments
 * and S3 buckets (the plain AWS stand-in), CydeRex Cloud applications (the cloud stand-in), OpenShift applications
 * (the OpenShift broker stand-in), and the Providers tab offering the account's databases; the "Bucket" and "Application"
 * links create a bucket, and an OpenShift domain and application through the MultiInputDialog (answered here).
 */
public class CloudTabsTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("cloudtabs");
	private final List<ICloudService> accounts = new ArrayList<ICloudService>();
	/**
	 * One entry per combo per record call, in widget-tree order (service, application,
	 * environment, bucket), so a first call fills indices 0 to 3 and a second 4 to 7; enabled and
	 * texts use the same indexing.
	 */
	private final List<List<String>> shown = new ArrayList<List<String>>();
	private final List<Boolean> enabled = new ArrayList<Boolean>();
	private final List<String> texts = new ArrayList<String>();
	private final List<String> databases = new ArrayList<String>();
	/**
	 * One entry per hyperlink per record call, in the order click indexes them.
	 */
	private final List<Boolean> links = new ArrayList<Boolean>();
	private File workDir;
	private String savedHome;
	private File savedGitHome;
	private AwsServer aws;
	private OpenShiftServer openShift;
	private CloudServer cloud;
	/**
	 * Set once runDefaultOpenAction returns, so a poll of open still pending then does nothing.
	 */
	private boolean returned;

	/** Reading the model is behind the licence: the state an accepted licence leaves. */
	@Before
	public void setUp() throws Exception {
		acceptLicence();
		workDir = Files.createTempDirectory("cloudtabs").toFile();
		// the OpenShift client and JGit read the home folder: a temporary one
		File home = new File(workDir, "home");
		home.mkdirs();
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		// JGit keeps its own user home in FS.DETECTED apart from the user.home property, so it is
		// saved and redirected too; tearDown sets both back.
		savedGitHome = FS.DETECTED.userHome();
		FS.DETECTED.setUserHome(home);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		String model = "<WebProject id='prj' name='Shop'><ServiceDataProviders id='sdp'/><DomainModel id='dm'/><WebModel id='wm'/></WebProject>";
		project.getFile("Model.wr").create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	@After
	public void tearDown() throws Exception {
		for (ICloudService account : accounts) {
			CloudCore.getDefault().deleteCloudService(account);
		}
		// Each server's stop goes with clearing the property that pointed clients at it, so a
		// following test starts with neither.
		if (aws != null) {
			aws.stop();
			System.clearProperty(AmazonElasticBeanstalkService.ENDPOINT_PROPERTY);
		}
		if (openShift != null) {
			openShift.stop();
		}
		if (cloud != null) {
			cloud.stop();
			System.clearProperty(CydeRexCloudClientFactory.URL_PROPERTY);
		}
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		// Restored after the project is deleted and before workDir, which holds the temporary
		// home, is removed.
		FS.DETECTED.setUserHome(savedGitHome);
		System.setProperty("user.home", savedHome);
		FileUtils.deleteQuietly(workDir);
		clearLicence();
	}

	private ILaunchConfiguration configuration(String typeId, ICloudService account, String application, String environment,
			String bucket) throws Exception {
		// Recorded before registration, so tearDown deletes the account even if a later step here
		// throws.
		accounts.add(account);
		CloudCore.getDefault().addCloudService(account);
		ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(typeId), project, null, DeployConstants.LaunchMode.DEPLOY);
		// The account is named by its id; application, environment and bucket are what the combos
		// should select, with empty strings where the cloud has none.
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_SERVICE.getKey(), account.getId());
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_APPLICATION.getKey(), application);
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_ENVIRONMENT.getKey(), environment);
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_BUCKET.getKey(), bucket);
		// doSave writes the working copy and returns the saved configuration, whose file open
		// passes to the default open action.
		return configuration.doSave();
	}

	/**
	 * Depth-first, appending a control before the controls inside it, so positions in the result
	 * follow the widget tree; click and record rely on that order.
	 */
	private static <T extends Control> List<T> find(Composite composite, Class<T> type, List<T> found) {
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				find((Composite) child, type, found);
			}
		}
		return found;
	}

	/** The "Cloud Account" group of the main tab. */
	private static Group accountGroup(LaunchConfigurationsDialog dialog) {
		// Only the first tab is searched; an AssertionError names that tab when it has no group
		// titled Cloud Account.
		ILaunchConfigurationTab main = dialog.getTabs()[0];
		for (Group group : find((Composite) main.getControl(), Group.class, new ArrayList<Group>())) {
			if ("Cloud Account".equals(group.getText())) {
				return group;
			}
		}
		throw new AssertionError("no cloud account part in " + main.getName());
	}

	/** The names the Providers tab offers in its "cloud database" choice (read from the tab). */
	@SuppressWarnings("unchecked")
	private static List<String> cloudDatabases(ILaunchConfigurationTab providersTab) {
		try {
			// Read by reflection from the tab's private field; the list returned is the tab's own
			// object, so callers copy it at once with addAll.
			Field names = providersTab.getClass().getDeclaredField("cloudDatabaseNames");
			names.setAccessible(true);
			return (List<String>) names.get(providersTab);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Records the items, enablement and text of the service, application, environment and bucket combos, and which creation links are on. */
	private void record(Group group) {
		for (Combo combo : find(group, Combo.class, new ArrayList<Combo>())) {
			shown.add(Arrays.asList(combo.getItems()));
			enabled.add(combo.isEnabled());
			texts.add(combo.getText());
		}
		for (Hyperlink link : find(group, Hyperlink.class, new ArrayList<Hyperlink>())) {
			links.add(link.isEnabled());
		}
	}

	/** Opens the configuration as a double-click on its .launch file does; the dialog is read, then closed. */
	private void open(ILaunchConfiguration configuration, final Runnable whileOpen) throws Exception {
		final Display display = Display.getCurrent();
		// Polls stop after 90 seconds and then close every dialog instead of calling whileOpen.
		final long deadline = System.currentTimeMillis() + 90000;
		// whatever stays open (a question not answered) is closed after two minutes
		display.timerExec(120000, CLOSE_DIALOGS);
		display.timerExec(500, new Runnable() {
			public void run() {
				LaunchConfigurationsDialog dialog = (LaunchConfigurationsDialog) LaunchConfigurationsDialog
						.getCurrentlyVisibleLaunchConfigurationDialog();
				if (returned) {
					return;
				}
				// what the dialog does while it opens (selection, tab refresh) is let run first: its tabs show the configuration
				if (dialog == null || dialog.getShell() == null || dialog.getTabs() == null
						|| !(dialog.getTabViewer().getInput() instanceof ILaunchConfiguration)) {
					if (System.currentTimeMillis() < deadline) {
						display.timerExec(500, this);
					} else {
						CLOSE_DIALOGS.run();
					}
					return;
				}
				try {
					// Runs on the UI thread from the timer; CLOSE_DIALOGS in the finally closes
					// the dialog even when whileOpen throws, so the open action below can return.
					whileOpen.run();
				} finally {
					CLOSE_DIALOGS.run();
				}
			}
		});
		try {
			// Returns after the dialog is closed by the callback or by CLOSE_DIALOGS, and must
			// report true.
			assertTrue(DeployUI.runDefaultOpenAction(configuration.getFile()));
		} finally {
			returned = true;
			// A delay of -1 cancels the pending two-minute CLOSE_DIALOGS timer, so it cannot fire
			// during a later test.
			display.timerExec(-1, CLOSE_DIALOGS);
		}
	}

	/**
	 * Activates the creation link of the account part (0 service, 1 application, 2 environment, 3 bucket) and
	 * answers the dialog it opens (title): its combo gets choice (when given), its first text field name, then OK.
	 */
	private static void click(Group group, int link, final String title, final String choice, final String name) {
		final Display display = group.getDisplay();
		// The answering poll retries every 500 ms for up to 30 seconds, then stops without
		// answering; the timers of open close whatever is then left.
		final long deadline = System.currentTimeMillis() + 30000;
		display.timerExec(500, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					// A default button marks the dialog as built; it is pressed as OK once the
					// fields are filled.
					if (title.equals(shell.getText()) && shell.getDefaultButton() != null) {
						if (choice != null) {
							find(shell, Combo.class, new ArrayList<Combo>()).get(0).setText(choice);
						}
						find(shell, Text.class, new ArrayList<Text>()).get(0).setText(name);
						Button ok = shell.getDefaultButton();
						ok.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				if (System.currentTimeMillis() < deadline) {
					display.timerExec(500, this);
				}
			}
		});
		// Enter on the hyperlink activates it as a click does; the poll above is scheduled first,
		// so it is already pending while the dialog the link opens runs.
		Event enter = new Event();
		enter.character = SWT.CR;
		find(group, Hyperlink.class, new ArrayList<Hyperlink>()).get(link).notifyListeners(SWT.KeyDown, enter);
	}

	@Test
	public void amazonConfigurationListsTheAccount() throws Exception {
		// The JSON array holds one database with identifier shopdb, which the Providers tab is
		// expected to list after None.
		aws = new AwsServer(0, new File(workDir, "aws"), new JSONArray("[{'identifier':'shopdb','dbName':'shopdb','engine':'mysql',"
				+ "'username':'admin'}]"));
		aws.start();
		// Set before the account is built so its requests go to the server just started; tearDown
		// clears it.
		System.setProperty(AmazonElasticBeanstalkService.ENDPOINT_PROPERTY, aws.getUrl());
		AmazonElasticBeanstalkService account = new AmazonElasticBeanstalkService(CloudCore.newId(), "Acme AWS", "AKIDEXAMPLE", "secret",
				"us-east-1");
		// Two applications, one bucket and an environment on version v1 of shop exist before the
		// dialog opens, so the four combos have items to list.
		account.createApplicationDescriptionCallable("shop").call();
		account.createApplicationDescriptionCallable("blog").call();
		account.createBucketCallable("shopwars").call();
		account.beanstalk().createApplicationVersion(new CreateApplicationVersionRequest("shop", "v1"));
		account.beanstalk().createEnvironment(new CreateEnvironmentRequest("shop", "shopenv").withVersionLabel("v1"));
		ILaunchConfiguration configuration = configuration(AmazonElasticBeanstalkLaunchConfigurationDelegate.TYPE_ID, account, "shop",
				"shopenv", "shopwars");
		open(configuration, new Runnable() {
			public void run() {
				LaunchConfigurationsDialog dialog = (LaunchConfigurationsDialog) LaunchConfigurationsDialog
						.getCurrentlyVisibleLaunchConfigurationDialog();
				Group group = accountGroup(dialog);
				record(group);
				// the Providers tab offers the account's RDS databases to the model's databases
				databases.addAll(cloudDatabases(dialog.getTabs()[2]));
				// the "Bucket" link asks for a name (answered "site") and creates the bucket under a stamped name
				click(group, 3, "New Bucket", null, "site");
				// Recorded again after the bucket is created, filling indices 4 to 7; index 7 is
				// the bucket combo.
				record(accountGroup((LaunchConfigurationsDialog) LaunchConfigurationsDialog.getCurrentlyVisibleLaunchConfigurationDialog()));
			}
		});

		assertEquals(Arrays.asList(Arrays.asList("Acme AWS"), Arrays.asList("shop", "blog"), Arrays.asList("shopenv"),
				Arrays.asList("shopwars")), shown.subList(0, 4));
		assertEquals(Arrays.asList("Acme AWS", "shop", "shopenv", "shopwars"), texts.subList(0, 4));
		assertEquals(Arrays.asList("None", "shopdb"), databases);
		List<String> buckets = new ArrayList<String>();
		for (Bucket bucket : account.getBucketListCallable().call()) {
			buckets.add(bucket.getName());
		}
		// shopwars plus the bucket the link created, whose name is the answer site with digits and
		// -wars added, as the pattern below checks; the refreshed combo lists both and selects the
		// new one.
		assertEquals(2, buckets.size());
		assertTrue(buckets.toString(), buckets.get(1).matches("site-\\d{12}-wars"));
		assertEquals(buckets, shown.get(7));
		assertEquals(buckets.get(1), texts.get(7));
	}

	@Test
	public void cydeRexCloudConfigurationListsTheApplications() throws Exception {
		cloud = new CloudServer(0, new File(workDir, "cloud"));
		cloud.start();
		System.setProperty(CydeRexCloudClientFactory.URL_PROPERTY, cloud.getUrl());
		// The account itself is created without key headers; the apiKey and secretKey of the reply
		// are then sent with the application requests.
		JSONObject keys = new JSONObject(post("/accounts", new JSONObject().put("name", "Acme"), null));
		CydeRexCloudService account = new CydeRexCloudService(CloudCore.newId(), "Acme cloud", keys.getString("apiKey"),
				keys.getString("secretKey"));
		for (String name : new String[] { "shop", "blog" }) {
			// Each application is posted with a MySQL database named after it plus db, giving
			// shopdb and blogdb, which the Providers tab lists after None.
			post("/domains/acme/applications", new JSONObject().put("name", name).put("database", new JSONObject().put("databaseName",
					name + "db").put("type", "MySQL")), account);
		}
		ILaunchConfiguration configuration = configuration(CydeRexCloudLaunchConfigurationDelegate.TYPE_ID, account, "blog", "", "");
		open(configuration, new Runnable() {
			public void run() {
				LaunchConfigurationsDialog dialog = (LaunchConfigurationsDialog) LaunchConfigurationsDialog
						.getCurrentlyVisibleLaunchConfigurationDialog();
				record(accountGroup(dialog));
				databases.addAll(cloudDatabases(dialog.getTabs()[2]));
			}
		});

		assertEquals(Arrays.asList(Arrays.asList("Acme cloud"), Arrays.asList("shop", "blog")), shown.subList(0, 2));
		assertEquals("blog", texts.get(1));
		// no remote creation, environment nor bucket for this cloud
		assertEquals(Arrays.asList(true, false, false, false), links);
		// Indices 2 and 3 are the environment and bucket combos, both disabled for this cloud.
		assertEquals(Arrays.asList(false, false), enabled.subList(2, 4));
		assertEquals(Arrays.asList("None", "shopdb", "blogdb"), databases);
	}

	private String post(String path, JSONObject body, CydeRexCloudService account) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(cloud.getUrl() + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// Key headers are sent only when an account is given; the /accounts call has none yet.
		if (account != null) {
			connection.setRequestProperty("X-Api-Key", account.getApiKey());
			connection.setRequestProperty("X-Secret-Key", account.getSecretKey());
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The whole response body is returned as UTF-8 text; an error status makes getInputStream
		// throw an IOException, which fails the test.
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	@Test
	public void openShiftApplicationLinkCreatesDomainAndApplication() throws Exception {
		openShift = new OpenShiftServer(0, new File(workDir, "broker"));
		openShift.start();
		final OpenShiftService account = new OpenShiftService(CloudCore.newId(), "Acme OpenShift", "dev@example.com", "secret",
				openShift.getUrl());
		// A domain acme and an application shop in it are created first; the dialog lists that
		// application as shop-acme, the name joined to its domain.
		account.createDomainCallable("acme").call();
		account.createOpenShiftApplicationCallable("shop", "acme").call();
		ILaunchConfiguration configuration = configuration(OpenShiftLaunchConfigurationDelegate.TYPE_ID, account, "shop-acme", "", "");
		open(configuration, new Runnable() {
			public void run() {
				Group group = accountGroup((LaunchConfigurationsDialog) LaunchConfigurationsDialog.getCurrentlyVisibleLaunchConfigurationDialog());
				record(group);
				// the MultiInputDialog the link opens is answered: a new domain "blogs" and the application "blog"
				click(group, 1, "New Application", "blogs", "blog");
				record(accountGroup((LaunchConfigurationsDialog) LaunchConfigurationsDialog.getCurrentlyVisibleLaunchConfigurationDialog()));
			}
		});

		assertEquals(Arrays.asList("shop-acme"), shown.get(1));
		assertEquals(Arrays.asList(true, true, false, false), enabled.subList(0, 4));
		// The second record fills indices 4 to 7, so index 5 is the application combo after the
		// link; both lists are compared sorted, so their listing order does not matter.
		assertEquals(Arrays.asList("blog-blogs", "shop-acme"), sorted(shown.get(5)));
		assertEquals("blog-blogs", texts.get(5));
		List<String> remote = new ArrayList<String>();
		for (OpenShiftApplication application : account.getCloudApplicationListCallable().call()) {
			remote.add(application.getName());
		}
		assertEquals(Arrays.asList("blog-blogs", "shop-acme"), sorted(remote));
	}

	/**
	 * Returns a sorted copy, leaving the recorded list unchanged.
	 */
	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		Collections.sort(copy);
		return copy;
	}
}
