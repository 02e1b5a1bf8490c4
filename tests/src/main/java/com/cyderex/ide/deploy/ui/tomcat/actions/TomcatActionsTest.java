/*
 * Tests the local Tomcat actions against a real Tomcat, unpacked from a bundled archive into a
 * temporary directory before each test. Its two ports in conf/server.xml are moved to free ones,
 * and the runtime home preference is pointed at it. One test runs the start and stop actions and
 * polls the root URL until it answers or goes quiet. The other creates a workspace project holding
 * a minimal model, runs generate-and-run through the deploy listener and reads the generated page.
 * After each test the preference and variables are restored, every process whose command line
 * holds the temporary home is stopped, and the directory is deleted.
 */
package com.cyderex.ide.deploy.ui.tomcat.actions;

import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static com.cyderex.ide.deploy.DeployTests.launchAndWait;
import static com.cyderex.ide.deploy.DeployTests.storeVariables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.FrameworkUtil;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.DeployTests.Recorder;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeployHelper;
import com.cyderex.ide.model.IWebProject;

/**
 * The Start and Stop Tomcat actions run the local Apache Tomcat of the Runtime
 * preference (the distribution Maven Central serves, unpacked here on free ports) through TomcatRunnerJob.
 * Generate and Run stops that Tomcat, generates the model into its webapps folder and
 * starts it again, waiting until the application answers.
 */
public class TomcatActionsTest {

	/**
	 * Temporary directory the archive is unpacked into; its path also picks out the Tomcat
	 * processes to stop after the test.
	 */
	private File home;
	/**
	 * Root URL on the HTTP port; answers() polls it.
	 */
	private URL url;
	/**
	 * Preference value before the test, written back in removeTomcat.
	 */
	private String savedHome;
	private int port;
	/**
	 * Stays null unless the generate test has stored its variables; removeTomcat takes non-null as
	 * the sign that the listener, variables, model and project must be undone.
	 */
	private Map<String, String> savedVariables;
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shoprun");

	/**
	 * Registered with the deploy core only by the generate test; launchAndWait waits on it and its
	 * outcome is then asserted.
	 */
	private final Recorder listener = new Recorder(false);

	/**
	 * Binding port 0 lets the operating system choose a free port; the socket is closed before the
	 * number is returned, so Tomcat can bind it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Before
	public void unpackTomcat() throws Exception {
		home = Files.createTempDirectory("tomcat").toFile();
		File archive = new File(FileLocator.toFileURL(FrameworkUtil.getBundle(getClass()).getEntry("lib/tomcat.tar.gz")).getFile());
		// --strip-components=1 drops the archive's top directory, so bin and conf sit directly
		// under home.
		Process tar = new ProcessBuilder("tar", "xzf", archive.getPath(), "-C", home.getPath(), "--strip-components=1")
				.inheritIO().start();
		assertTrue(tar.waitFor() == 0);
		File serverXml = new File(home, "conf/server.xml");
		port = freePort();
		// Only the exact texts port="8005" and port="8080" are rewritten: the first to a fresh
		// free port and the second to the port the test polls.
		FileUtils.writeStringToFile(serverXml, FileUtils.readFileToString(serverXml, StandardCharsets.UTF_8)
				.replace("port=\"8005\"", "port=\"" + freePort() + "\"").replace("port=\"8080\"", "port=\"" + port + "\""),
				StandardCharsets.UTF_8);
		url = new URL("http://localhost:" + port + "/");
		savedHome = MFUIPlugin.getDefault().getPreferenceStore().getString("RUNTIME_TOMCAT_HOME");
		// The actions read the Tomcat home from this preference.
		MFUIPlugin.getDefault().getPreferenceStore().setValue("RUNTIME_TOMCAT_HOME", home.getPath());
	}

	@After
	public void removeTomcat() throws Exception {
		MFUIPlugin.getDefault().getPreferenceStore().setValue("RUNTIME_TOMCAT_HOME", savedHome);
		if (savedVariables != null) {
			DeployCore.getDefault().removeDeployListener(listener);
			WRVariablesUtils.storeVariables(savedVariables);
			// The model is unregistered before its project is deleted.
			MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
			project.delete(true, true, null);
			clearLicence();
		}
		// The shutdown script runs only when the server answers; the test then waits up to a
		// minute for it to stop answering.
		if (answers()) {
			new ProcessBuilder("sh", "bin/shutdown.sh").directory(home).inheritIO().start().waitFor();
			waitUntil(false);
		}
		// a Tomcat the test started that does not answer (still starting, or failing) is not left running past the
		// test either: its process, found by its home, is stopped
		for (ProcessHandle tomcat : (Iterable<ProcessHandle>) ProcessHandle.allProcesses()::iterator) {
			// A process whose command line is unavailable gives an empty string and is skipped.
			if (tomcat.info().commandLine().orElse("").contains(home.getPath())) {
				tomcat.destroy();
				try {
					// The process gets 30 seconds to exit after destroy; on timeout it is killed
					// forcibly.
					tomcat.onExit().get(30, TimeUnit.SECONDS);
				} catch (TimeoutException e) {
					tomcat.destroyForcibly();
				}
			}
		}
		FileUtils.deleteQuietly(home);
	}

	private boolean answers() {
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(1000);
			connection.setReadTimeout(2000);
			// Only HTTP 200 counts as answering; any exception, such as a refused connection, a 1
			// s connect timeout or a 2 s read timeout, gives false.
			return connection.getResponseCode() == 200;
		} catch (Exception e) {
			return false;
		}
	}

	/** Waits (at most a minute, keeping the UI thread going) until Tomcat answers or stops answering. */
	private boolean waitUntil(boolean answering) throws Exception {
		// getCurrent returns the display only on the UI thread; its queued events are dispatched
		// between 250 ms sleeps, so work posted to the UI can finish.
		Display display = Display.getCurrent();
		long deadline = System.currentTimeMillis() + 60000;
		while (answers() != answering && System.currentTimeMillis() < deadline) {
			while (display.readAndDispatch()) {
			}
			Thread.sleep(250);
		}
		// The result comes from a fresh check, so a deadline reached just as the state changes
		// still reports success.
		return answers() == answering;
	}

	@Test
	public void startsAndStopsTheLocalTomcat() throws Exception {
		new StartTomcatAction().run(null);
		assertTrue("Tomcat does not answer at " + url, waitUntil(true));
		new StopTomcatAction().run(null);
		assertTrue("Tomcat still answers at " + url, waitUntil(false));
	}

	/** Reading the model is behind the licence: the test takes the state an accepted licence leaves. */
	@Test
	public void generateAndRunServesTheApplication() throws Exception {
		acceptLicence();
		// The returned map is what removeTomcat writes back; the variable points generation at
		// this Tomcat's webapps folder.
		savedVariables = storeVariables("webapps_loc", new File(home, "webapps").getPath());
		DeployCore.getDefault().addDeployListener(listener);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		// AVOID_NATURE_CONFIG sets the nature id without running the nature's configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		// httpPort is the test's port, so the generated application is served where the test reads
		// it.
		String model = "<WebProject id='prj' name='Shop' httpPort='" + port + "'><ServiceDataProviders id='sdp'/><DomainModel id='dm'/><WebModel id='wm'>"
				+ "<SiteView id='sv1' name='Public'><Page id='sv1#page1' name='Home'/></SiteView></WebModel></WebProject>";
		IFile modelFile = project.getFile("Model.wr");
		modelFile.create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);

		launchAndWait(listener, () -> DeployHelper.generateAndRun(project, (IWebProject) MFPlugin.getModelOrCreate(modelFile, "webml"),
				new NullProgressMonitor()));

		assertEquals("done", listener.outcome);
		// The application is read under the project name; the page named Home must appear as a
		// heading.
		try (InputStream in = new URL(url, "/shoprun/").openStream()) {
			assertTrue(IOUtils.toString(in, StandardCharsets.UTF_8).contains("<h1>Home</h1>"));
		}
	}
}
