/*
 * Checks an OpenShift DEPLOY launch against a local broker stub that holds git repositories. setUp
 * moves both user.home and JGit's user home to a temporary folder, sets deploy_loc and
 * webapps_loc, starts the stub, creates the account with domain "acme" and application "shop",
 * registers the account and the recorder, and creates a one-page web project. launch saves and
 * runs a configuration naming the account and an application. pushed reads the HEAD commit of the
 * stub's acme/shop repository, and deployLog reads the project's single deploy log. tearDown
 * reverses each step and restores both home settings.
 */
package com.cyderex.ide.deploy.core.launching;

import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static com.cyderex.ide.deploy.DeployTests.launchAndWait;
import static com.cyderex.ide.deploy.DeployTests.storeVariables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.FS;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.cloud.model.OpenShiftService;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.eclipse.cloud.core.CloudCore;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.DeployTests.Recorder;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.stubs.openshift.OpenShiftServer;

/**
 * An "OpenShift" configuration generates the project and pushes the generated application with git
 * into webapps/ROOT of the account's application (the OpenShift broker stand-in, started here on a free port),
 * logging the push to .Temp~/OpenShiftDeploy/deploy_&lt;ts&gt;.log; the application's address then answers with the
 * pushed application's welcome page. The home folder (read by the OpenShift client,
 * JSch and JGit) is a temporary one for the test.
 */
public class OpenShiftLaunchTest {

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("openshop");
	private Map<String, String> savedVariables;
	private File workDir;
	private String savedHome;
	private File savedGitHome;
	private OpenShiftServer server;
	/**
	 * Created in setUp and referred to by its id in each launch configuration; tearDown removes it
	 * from CloudCore.
	 */
	private OpenShiftService account;

	private final Recorder listener = new Recorder(false);

	/** Reading the model is behind the licence: the state an accepted licence leaves. */
	@Before
	public void setUp() throws Exception {
		acceptLicence();
		workDir = Files.createTempDirectory("openshift").toFile();
		File home = new File(workDir, "home");
		home.mkdirs();
		savedHome = System.getProperty("user.home");
		// The previous user.home is kept in savedHome and restored in tearDown.
		System.setProperty("user.home", home.getPath());
		savedGitHome = FS.DETECTED.userHome();
		// JGit keeps its own user home in FS.DETECTED, apart from the system property, so it is
		// redirected as well and restored from savedGitHome.
		FS.DETECTED.setUserHome(home);
		savedVariables = storeVariables("deploy_loc", new File(workDir, "deploy").getPath(),
				"webapps_loc", new File(workDir, "webapps").getPath());
		// Port 0 gives a free port; broker data lives under workDir/broker.
		server = new OpenShiftServer(0, new File(workDir, "broker"));
		server.start();
		account = new OpenShiftService(CloudCore.newId(), "Acme OpenShift", "dev@example.com", "secret", server.getUrl());
		account.createDomainCallable("acme").call();
		// The application is created inside the domain made just before. Tests address it as
		// "shop-acme"; "nothere-acme" names an application that was never created.
		account.createOpenShiftApplicationCallable("shop", "acme").call();
		// Registering the account lets the launch find it by the id stored in CLOUD_SERVICE.
		CloudCore.getDefault().addCloudService(account);
		DeployCore.getDefault().addDeployListener(listener);

		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		String model = "<WebProject id='prj' name='Shop'><ServiceDataProviders id='sdp'/><DomainModel id='dm'/><WebModel id='wm'>"
				+ "<SiteView id='sv1' name='Public'><Page id='sv1#page1' name='Home'/></SiteView></WebModel></WebProject>";
		project.getFile("Model.wr").create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	@After
	public void tearDown() throws Exception {
		DeployCore.getDefault().removeDeployListener(listener);
		// The account is removed while the stub is still running.
		CloudCore.getDefault().deleteCloudService(account);
		server.stop();
		WRVariablesUtils.storeVariables(savedVariables);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		FS.DETECTED.setUserHome(savedGitHome);
		System.setProperty("user.home", savedHome);
		FileUtils.deleteQuietly(workDir);
		clearLicence();
	}

	private void launch(String application) throws Exception {
		ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(OpenShiftLaunchConfigurationDelegate.TYPE_ID), project, null,
				DeployConstants.LaunchMode.DEPLOY);
		// CLOUD_SERVICE holds the account id, and CLOUD_APPLICATION holds the application name
		// exactly as passed.
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_SERVICE.getKey(), account.getId());
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_APPLICATION.getKey(), application);
		// doSave turns the working copy into a saved configuration, and that saved configuration
		// is what gets launched.
		launchAndWait(listener, () -> configuration.doSave().launch("cyderexBuild", new NullProgressMonitor(), false));
	}

	/** The text of a file of the last commit pushed to the application's repository; null when absent. */
	private String pushed(String path) throws Exception {
		// Always reads the acme/shop repository, whatever application was launched, so
		// unknownApplicationStopsTheDeploy can check that nothing reached it.
		try (Repository repository = new FileRepositoryBuilder().setGitDir(server.getRepository("acme", "shop")).build();
				RevWalk walk = new RevWalk(repository)) {
			RevCommit head = walk.parseCommit(repository.resolve("HEAD"));
			// forPath returns null when the path is not in HEAD's tree, which gives the null
			// result.
			TreeWalk tree = TreeWalk.forPath(repository, path, head.getTree());
			// Index 0 is the only tree walked, so this is the blob of the requested path.
			return tree == null ? null : new String(repository.open(tree.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
		}
	}

	private String deployLog() throws Exception {
		// listFiles returns null if the folder is missing, which assertNotNull reports before the
		// count is checked.
		File[] logs = new File(project.getLocation().toFile(), ".Temp~/OpenShiftDeploy").listFiles();
		assertNotNull(logs);
		assertEquals(1, logs.length);
		// Exactly one log is expected, named deploy_ plus 14 digits plus .log.
		assertTrue(logs[0].getName(), logs[0].getName().matches("deploy_\\d{14}\\.log"));
		return FileUtils.readFileToString(logs[0], StandardCharsets.UTF_8);
	}

	@Test
	public void pushesTheGeneratedApplication() throws Exception {
		launch("shop-acme");

		assertEquals("done", listener.outcome);
		assertNotNull(pushed("webapps/ROOT/WEB-INF/web.xml"));
		// The page with id sv1#page1 is expected in the pushed tree as sv1_page1.html.
		assertNotNull(pushed("webapps/ROOT/sv1_page1.html"));
		// the application's address (the app_url the broker gives) answers with its welcome page (web.xml)
		HttpURLConnection home = (HttpURLConnection) new URL(server.getUrl() + "/apps/acme/shop/").openConnection();
		assertEquals(200, home.getResponseCode());
		// The response body must equal the pushed page's text byte for byte, decoded as UTF-8.
		assertEquals(pushed("webapps/ROOT/sv1_page1.html"), IOUtils.toString(home.getInputStream(), StandardCharsets.UTF_8));
		String log = deployLog();
		assertTrue(log, log.contains("Pushing to ") && log.contains("Deployed shop-acme"));
		// the git progress names the size pushed once
		assertTrue(log, log.matches("(?s).*\\] Found \\d+ file\\(s\\) changed \\([^)]+\\)\n.*"));
	}

	/** An application the account does not hold stops the deploy; nothing is pushed. */
	@Test
	public void unknownApplicationStopsTheDeploy() throws Exception {
		launch("nothere-acme");

		assertTrue(listener.outcome, listener.outcome.startsWith("stopped"));
		// The outcome must start with "stopped", and HEAD of acme/shop must hold no web.xml.
		assertNull(pushed("webapps/ROOT/WEB-INF/web.xml"));
	}
}
