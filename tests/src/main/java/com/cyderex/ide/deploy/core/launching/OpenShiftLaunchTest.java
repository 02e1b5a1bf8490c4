package com.cyderex.ide.deploy.core.launching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.FS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.cloud.model.OpenShiftService;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.eclipse.cloud.core.CloudCore;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.IDeployListener;
import com.cyderex.stubs.openshift.OpenShiftServer;

/**
 * Job 007-04: an "OpenShift" configuration generates the project and pushes the generated application with git
 * into webapps/ROOT of the account's application (the OpenShift broker stand-in, started here on a free port),
 * logging the push to .Temp~/OpenShiftDeploy/deploy_&lt;ts&gt;.log. The home folder (read by the OpenShift client,
 * JSch and JGit) is a temporary one for the test.
 */
public class OpenShiftLaunchTest {

	private static final Runnable CLOSE_DIALOGS = new Runnable() {
		public void run() {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.getParent() != null) {
					shell.close();
				}
			}
		}
	};

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("openshop");
	private Map<String, String> savedVariables;
	private File workDir;
	private String savedHome;
	private File savedGitHome;
	private OpenShiftServer server;
	private OpenShiftService account;
	private volatile String outcome;

	private final IDeployListener listener = new IDeployListener() {
		public void deployStart(DeployContext context, IProgressMonitor monitor) {
		}

		public void taskDone(DeployContext context, DeploymentTaskType task) {
		}

		public void deployStopped(DeployContext context, String msg, Throwable exception) {
			outcome = "stopped: " + msg + " " + exception;
		}

		public void deployDone(DeployContext context) {
			outcome = "done";
		}

		public void message(DeployContext context, String msg, int level) {
		}
	};

	private static void setConfiguration(Configuration configuration) throws Exception {
		Field current = Engine.class.getDeclaredField("currentConfiguration");
		current.setAccessible(true);
		current.set(null, configuration);
	}

	/** Reading the model is behind the licence: the state an accepted licence leaves. */
	@Before
	public void setUp() throws Exception {
		Constructor<Configuration> accepted = Configuration.class.getDeclaredConstructor(CredentialsInfo.class, Date.class,
				Configuration.BombRTMode.class, boolean.class);
		accepted.setAccessible(true);
		setConfiguration(accepted.newInstance(new CredentialsInfo("test", "", ""), null, Configuration.BombRTMode.DAYS_90, false));
		workDir = Files.createTempDirectory("openshift").toFile();
		File home = new File(workDir, "home");
		home.mkdirs();
		savedHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		savedGitHome = FS.DETECTED.userHome();
		FS.DETECTED.setUserHome(home);
		savedVariables = WRVariablesUtils.getVariables();
		Map<String, String> variables = new HashMap<String, String>(savedVariables);
		variables.put("deploy_loc", new File(workDir, "deploy").getPath());
		variables.put("webapps_loc", new File(workDir, "webapps").getPath());
		WRVariablesUtils.storeVariables(variables);
		server = new OpenShiftServer(0, new File(workDir, "broker"));
		server.start();
		account = new OpenShiftService(CloudCore.newId(), "Acme OpenShift", "dev@example.com", "secret", server.getUrl());
		account.createDomainCallable("acme").call();
		account.createOpenShiftApplicationCallable("shop", "acme").call();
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
		CloudCore.getDefault().deleteCloudService(account);
		server.stop();
		WRVariablesUtils.storeVariables(savedVariables);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		FS.DETECTED.setUserHome(savedGitHome);
		System.setProperty("user.home", savedHome);
		FileUtils.deleteQuietly(workDir);
		setConfiguration(null);
	}

	private void launch(String application) throws Exception {
		ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(OpenShiftLaunchConfigurationDelegate.TYPE_ID), project, null,
				DeployConstants.LaunchMode.DEPLOY);
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_SERVICE.getKey(), account.getId());
		configuration.setAttribute(DeployLaunchAttribute.CLOUD_APPLICATION.getKey(), application);
		// a question (modal) asked while the launch runs is closed after two minutes: no run waits for ever
		Display.getCurrent().timerExec(120000, CLOSE_DIALOGS);
		configuration.doSave().launch("cyderexBuild", new NullProgressMonitor(), false);
		Display display = Display.getCurrent();
		long deadline = System.currentTimeMillis() + 180000;
		while (outcome == null && System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		Display.getCurrent().timerExec(-1, CLOSE_DIALOGS);
	}

	/** The text of a file of the last commit pushed to the application's repository; null when absent. */
	private String pushed(String path) throws Exception {
		try (Repository repository = new FileRepositoryBuilder().setGitDir(server.getRepository("acme", "shop")).build();
				RevWalk walk = new RevWalk(repository)) {
			RevCommit head = walk.parseCommit(repository.resolve("HEAD"));
			TreeWalk tree = TreeWalk.forPath(repository, path, head.getTree());
			return tree == null ? null : new String(repository.open(tree.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
		}
	}

	private String deployLog() throws Exception {
		File[] logs = new File(project.getLocation().toFile(), ".Temp~/OpenShiftDeploy").listFiles();
		assertNotNull(logs);
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName(), logs[0].getName().matches("deploy_\\d{14}\\.log"));
		return FileUtils.readFileToString(logs[0], StandardCharsets.UTF_8);
	}

	@Test
	public void pushesTheGeneratedApplication() throws Exception {
		launch("shop-acme");

		assertEquals("done", outcome);
		assertNotNull(pushed("webapps/ROOT/WEB-INF/web.xml"));
		assertNotNull(pushed("webapps/ROOT/sv1_page1.html"));
		String log = deployLog();
		assertTrue(log, log.contains("Pushing to ") && log.contains("Deployed shop-acme"));
		// the git progress names the size pushed once
		assertTrue(log, log.matches("(?s).*\\] Found \\d+ file\\(s\\) changed \\([^)]+\\)\n.*"));
	}

	/** An application the account does not hold stops the deploy; nothing is pushed. */
	@Test
	public void unknownApplicationStopsTheDeploy() throws Exception {
		launch("nothere-acme");

		assertTrue(outcome, outcome.startsWith("stopped"));
		assertNull(pushed("webapps/ROOT/WEB-INF/web.xml"));
	}
}
