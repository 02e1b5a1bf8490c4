/*
 * Checks that the command-line applications refuse to run without a licence. Before each test,
 * Engine's static currentConfiguration is saved and set to null by reflection, which these tests
 * treat as having no accepted licence. After each test the saved value is put back. Two tests call
 * an application's private checkActivation directly. The third starts the installation in a
 * separate JVM with the registered documentation application, then looks for the licence message
 * in that process's workspace log.
 */
package com.cyderex.ide.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.commons.startup.Engine;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The command-line applications (documentation, generation and deploy)
 * run only on an activated copy; without an accepted licence they stop with the licence message.
 * The registered application, started from the installation as a user starts it, gets that far.
 */
public class ApplicationsActivationTest {

	/**
	 * Reflective handle to the static field, shared by the setup and the teardown.
	 */
	private Field configurationField;

	/**
	 * The value found before the test, restored afterwards so later tests see the original
	 * activation state.
	 */
	private Object savedConfiguration;

	@Before
	public void noActivation() throws Exception {
		configurationField = Engine.class.getDeclaredField("currentConfiguration");
		configurationField.setAccessible(true);
		savedConfiguration = configurationField.get(null);
		// The target object is null because the field is static.
		configurationField.set(null, null);
	}

	@After
	public void restoreActivation() throws Exception {
		configurationField.set(null, savedConfiguration);
	}

	@Test
	public void documentationApplicationRefusesWithoutLicence() throws Exception {
		assertRefused(new IFMLDocGeneratorApplication());
	}

	@Test
	public void generationApplicationRefusesWithoutLicence() throws Exception {
		assertRefused(new WebAppGeneratorApplication());
	}

	/**
	 * The installation started with the documentation application (its own process: the framework is
	 * activated before the application has made its display) reaches the licence check.
	 */
	@Test
	public void registeredApplicationStartsAndRefusesWithoutLicence() throws Exception {
		// The running installation's folder, which supplies config.ini and the launcher jar.
		File install = new File(Platform.getInstallLocation().getURL().getFile());
		File work = Files.createTempDirectory("docapp").toFile();
		try {
			File configuration = new File(work, "configuration");
			// Only config.ini is copied, so the child process gets a configuration area of its own
			// inside the temp folder.
			FileUtils.copyFileToDirectory(new File(install, "configuration/config.ini"), configuration);
			// a CydeRex project of the workspace to document
			FileUtils.writeStringToFile(new File(work, "workspace/Shop/.project"), "<projectDescription><name>Shop</name>"
					+ "<natures><nature>com.cyderex.ide.wrprojectnature</nature></natures></projectDescription>", StandardCharsets.UTF_8);
			// Takes the first plugins entry whose name starts with the Equinox launcher prefix. If
			// there is no such entry, this line fails.
			File launcher = new File(install, "plugins").listFiles((dir, name) -> name.startsWith("org.eclipse.equinox.launcher_"))[0];
			// user.home and -data both point into the temp folder. Output is discarded because the
			// assertion reads the workspace log instead.
			Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Duser.home=" + work, "-jar", launcher.getPath(), "-install", install.getPath(), "-configuration",
					configuration.getPath(), "-data", new File(work, "workspace").getPath(), "-nosplash", "-application",
					"com.cyderex.ide.ui.IFMLDocGeneratorApplication", "-cyderexProject", "Shop", "-docFormat", "PDF",
					"-targetPath", new File(work, "doc").getPath()).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// The child gets at most five minutes. If it is still running, it is killed and the
			// log is read as it stands.
			if (!process.waitFor(5, TimeUnit.MINUTES)) {
				process.destroyForcibly();
			}
			// If the child never wrote a log, reading it throws and the test fails.
			String log = FileUtils.readFileToString(new File(work, "workspace/.metadata/.log"), StandardCharsets.UTF_8);
			assertTrue(log, log.contains("CydeRex seems not to be active, check license information."));
		} finally {
			// Runs even when the test fails, removing the copied configuration, the workspace and
			// any output.
			FileUtils.deleteQuietly(work);
		}
	}

	/**
	 * A refusal arrives as an InvocationTargetException wrapping a CoreException whose message
	 * carries the licence text.
	 */
	private static void assertRefused(Object application) throws Exception {
		Method check = application.getClass().getDeclaredMethod("checkActivation");
		check.setAccessible(true);
		try {
			check.invoke(application);
			// fail throws an AssertionError. The catch below does not take it, so it reaches JUnit
			// when the check returns normally.
			fail("activation check passed without a licence");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof CoreException);
			assertTrue(e.getCause().getMessage().contains("check license information"));
		}
	}
}
