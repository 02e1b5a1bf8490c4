package com.cyderex.ide.deploy.core.launching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.Configuration;
import com.cyderex.commons.startup.CredentialsInfo;
import com.cyderex.commons.startup.Engine;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.IDeployListener;
import com.cyderex.stubs.build.BuildServer;

/**
 * Job 007-08: an Android build configuration of a mobile project generates the application and sends it to
 * the mobile build service (its stand-in, started here on a free port and named by cyderex.build.url); the
 * package address reaches the mobile dashboard (007-16). An unreachable service stops the build.
 */
public class MobileBuildTest {

	private static final Runnable CLOSE_DIALOGS = new Runnable() {
		public void run() {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.getParent() != null) {
					shell.close();
				}
			}
		}
	};

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("mobshop");
	private final List<String> messages = new CopyOnWriteArrayList<String>();
	private Map<String, String> savedVariables;
	private File workDir;
	private BuildServer server;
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
			messages.add(msg);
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
		workDir = Files.createTempDirectory("mobile").toFile();
		savedVariables = WRVariablesUtils.getVariables();
		Map<String, String> variables = new HashMap<String, String>(savedVariables);
		variables.put("build_loc", new File(workDir, "build").getPath());
		WRVariablesUtils.storeVariables(variables);
		server = new BuildServer(0, new File(workDir, "service"));
		server.start();
		System.setProperty("cyderex.build.url", server.getUrl());
		DeployCore.getDefault().addDeployListener(listener);

		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.MobileNature" });
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		String model = "<WebProject id='mob' name='Shop'><ServiceDataProviders id='sdp'/><DomainModel id='dm'/><WebModel id='wm'>"
				+ "<SiteView id='sv1' name='App'><Page id='sv1#page1' name='Home'/></SiteView></WebModel></WebProject>";
		project.getFile("Model.wr").create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	@After
	public void tearDown() throws Exception {
		DeployCore.getDefault().removeDeployListener(listener);
		System.clearProperty("cyderex.build.url");
		server.stop();
		WRVariablesUtils.storeVariables(savedVariables);
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		FileUtils.deleteQuietly(workDir);
		setConfiguration(null);
	}

	private void buildForAndroid() throws Exception {
		// a question (modal) asked while the launch runs is closed after two minutes: no run waits for ever
		Display.getCurrent().timerExec(120000, CLOSE_DIALOGS);
		DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(AndroidMobileLaunchConfigurationDelegate.TYPE_ID), project, null, DeployConstants.LaunchMode.BUILD)
				.launch("cyderexBuild", new NullProgressMonitor(), false);
		Display display = Display.getCurrent();
		long deadline = System.currentTimeMillis() + 180000;
		while (outcome == null && System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		Display.getCurrent().timerExec(-1, CLOSE_DIALOGS);
	}

	@Test
	public void packageOfTheServiceReachesTheDashboard() throws Exception {
		buildForAndroid();

		assertEquals(String.valueOf(messages), "done", outcome);
		assertTrue(String.valueOf(messages), messages.contains("Package built unsigned by the local build stand-in"));
		String packageUrl = DeployCore.getDefault().getMobileBuildDashboard().getItemValue("mobshop.build.android");
		assertNotNull(packageUrl);
		try (InputStream in = new URL(packageUrl).openStream()) {
			assertTrue("empty package", IOUtils.toByteArray(in).length > 0);
		}
		URL poll = new URL(DeployCore.getDefault().getMobileBuildDashboard().getUrl(), "/poll?version=-1");
		try (InputStream in = poll.openStream()) {
			JSONObject android = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8)).getJSONObject("items")
					.getJSONObject("build-android");
			assertEquals(packageUrl + "?type=apk", android.getString("build_url"));
		}
	}

	@Test
	public void unreachableServiceStopsTheBuild() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("cyderex.build.url", "http://localhost:" + closed.getLocalPort() + "/build");
		}
		buildForAndroid();

		assertTrue(String.valueOf(outcome), outcome != null && outcome.startsWith("stopped")
				&& outcome.contains("Mobile build service unavailable"));
	}
}
