/*
 * Checks an Android BUILD launch of a mobile project against a local build-service stub, then
 * inspects the result through the deploy listener, the mobile build dashboard and the downloaded
 * package. setUp accepts the licence, points the build_loc variable into a temporary work folder,
 * starts the stub on a free port and publishes its address in the cyderex.build.url system
 * property, registers the recorder, and creates a mobile project with a one-page model. Each test
 * runs buildForAndroid, then reads the recorder's outcome and messages. tearDown undoes the setup:
 * the listener, the property, the stub, the variables, the model, the project, the folder and the
 * licence.
 */
package com.cyderex.ide.deploy.core.launching;

import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static com.cyderex.ide.deploy.DeployTests.launchAndWait;
import static com.cyderex.ide.deploy.DeployTests.storeVariables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.patterns.IModelPatternCreator;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.DeployTests.Recorder;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.ui.patterns.LoginAndHomeMobileModel;
import com.cyderex.ide.ui.wizards.MobileProjectWizard;
import com.cyderex.stubs.build.BuildServer;

/**
 * An Android build configuration of a mobile project generates the application and sends it to
 * the mobile build service (its stand-in, started here on a free port and named by cyderex.build.url); the
 * package address reaches the mobile dashboard. An unreachable service stops the build.
 */
public class MobileBuildTest {

	/**
	 * Only a handle: the "mobshop" project exists once setUp creates it, and its name is also the
	 * prefix of the dashboard key "mobshop.build.android".
	 */
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("mobshop");
	private Map<String, String> savedVariables;
	private File workDir;
	private BuildServer server;

	/**
	 * One recorder serves both the listener registration and launchAndWait, so the tests can read
	 * outcome and messages from it after a launch.
	 */
	private final Recorder listener = new Recorder(false);

	/** Reading the model is behind the licence: the state an accepted licence leaves. */
	@Before
	public void setUp() throws Exception {
		acceptLicence();
		workDir = Files.createTempDirectory("mobile").toFile();
		// The returned map is what tearDown writes back through WRVariablesUtils.storeVariables.
		savedVariables = storeVariables("build_loc", new File(workDir, "build").getPath());
		// Port 0 lets the OS choose a free port, and getUrl reports the port actually bound; the
		// stub keeps its files under workDir/service.
		server = new BuildServer(0, new File(workDir, "service"));
		server.start();
		// Must be set before any launch; unreachableServiceStopsTheBuild overwrites it with a
		// closed port.
		System.setProperty("cyderex.build.url", server.getUrl());
		DeployCore.getDefault().addDeployListener(listener);

		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.MobileNature" });
		// AVOID_NATURE_CONFIG records the nature id without running the nature's configure step.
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
		// The model registered for Model.wr is released before the project and its file are
		// deleted.
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		FileUtils.deleteQuietly(workDir);
		clearLicence();
	}

	private void buildForAndroid() throws Exception {
		// Each call creates a new, unnamed Android configuration in BUILD mode for the project and
		// launches it in "cyderexBuild" mode; the final false skips the workspace build before
		// launch.
		launchAndWait(listener, () -> DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault().getLaunchManager()
					.getLaunchConfigurationType(AndroidMobileLaunchConfigurationDelegate.TYPE_ID), project, null, DeployConstants.LaunchMode.BUILD)
					.launch("cyderexBuild", new NullProgressMonitor(), false));
	}

	@Test
	public void packageOfTheServiceReachesTheDashboard() throws Exception {
		buildForAndroid();

		// The recorded messages are the failure text, so a failing build shows its log.
		assertEquals(String.valueOf(listener.messages), "done", listener.outcome);
		assertTrue(String.valueOf(listener.messages), listener.messages.contains("Package built unsigned by the local build stand-in"));
		String packageUrl = DeployCore.getDefault().getMobileBuildDashboard().getItemValue("mobshop.build.android");
		assertNotNull(packageUrl);
		// The dashboard value must be a URL that serves a package of at least one byte.
		try (InputStream in = new URL(packageUrl).openStream()) {
			assertTrue("empty package", IOUtils.toByteArray(in).length > 0);
		}
		// The leading slash replaces the dashboard URL's path, so the poll goes to the root of the
		// dashboard's host; its JSON holds the item under items.build-android.
		URL poll = new URL(DeployCore.getDefault().getMobileBuildDashboard().getUrl(), "/poll?version=-1");
		try (InputStream in = poll.openStream()) {
			JSONObject android = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8)).getJSONObject("items")
					.getJSONObject("build-android");
			// The polled build_url is the stored package URL with "?type=apk" appended.
			assertEquals(packageUrl + "?type=apk", android.getString("build_url"));
		}
	}

	/** A dashboard page asked with a query (against caching) is served, not "Not found". */
	@Test
	public void dashboardPageAskedWithAQueryIsServed() throws Exception {
		// The query must not stop the page being found; the body must contain "<html>".
		try (InputStream in = new URL(DeployCore.getDefault().getMobileBuildDashboard().getUrl(), "/dashboard.html?v=2").openStream()) {
			assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("<html>"));
		}
	}

	/**
	 * A new mobile project (the Login/Home pattern; its screens are in the files under its Model
	 * folder, its Model.wr holds the root) is packaged with a page for each of its screens, which its index lists.
	 */
	@Test
	public void packageHoldsThePagesOfTheScreensOfANewProject() throws Exception {
		// The setUp project, including its files, is deleted so the wizard can create "mobshop"
		// again from the Login/Home pattern.
		project.delete(true, true, null);
		MobileProjectWizard.createProject(project, null, new IModelPatternCreator[] { LoginAndHomeMobileModel.INSTANCE },
				new NullProgressMonitor());
		buildForAndroid();

		assertEquals(String.valueOf(listener.messages), "done", listener.outcome);
		Map<String, String> pages = new TreeMap<String, String>();
		// The package is read as a zip. Only entries under www/ ending in .html are kept, keyed by
		// entry name in a sorted map.
		try (ZipInputStream zip = new ZipInputStream(
				new URL(DeployCore.getDefault().getMobileBuildDashboard().getItemValue("mobshop.build.android")).openStream())) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (entry.getName().startsWith("www/") && entry.getName().endsWith(".html")) {
					// On a ZipInputStream, readAllBytes stops at the end of the current entry.
					pages.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		}
		// Taking the index out leaves only the screen pages in the map.
		String index = pages.remove("www/index.html");
		List<String> screens = new ArrayList<String>();
		// Screens come from the XPath //Screen over the model. Each name must appear in the index
		// as link text, e.g. a screen named Login needs .html">Login</a>.
		for (IMFElement screen : MFPlugin.getModelOrCreate(project.getFile("Model.wr"), "webml").selectElements("//Screen")) {
			screens.add(screen.valueOf("@name"));
			assertTrue(index, index.contains(".html\">" + screen.valueOf("@name") + "</a>"));
		}
		assertEquals(Arrays.asList("Home", "Login"), screens.stream().sorted().collect(Collectors.toList()));
		assertEquals(pages.keySet().toString(), screens.size(), pages.size());
	}

	@Test
	public void unreachableServiceStopsTheBuild() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("cyderex.build.url", "http://localhost:" + closed.getLocalPort() + "/build");
		}
		buildForAndroid();

		// outcome is null-checked first; it must start with "stopped" and carry the
		// service-unavailable message.
		assertTrue(String.valueOf(listener.outcome), listener.outcome != null && listener.outcome.startsWith("stopped")
				&& listener.outcome.contains("Mobile build service unavailable"));
	}
}
