/*
 * Exercises launch configurations of the local web application type on a project whose model setUp
 * writes, checking generated files, task order, stops, cancelation, documentation and the build
 * console. Each test builds a working copy with numbered task attributes and launches it, most
 * often through launchAndWait. It then asserts on the Recorder listener's outcome and messages and
 * on files under a temporary deploy directory. setUp must run first: it accepts the licence,
 * points deploy_loc, webapps_loc and build_loc into the temp directory, registers the listener,
 * and creates the project with its model and an Ant build file. tearDown closes leftover dialogs
 * and reverses each of these steps.
 */
package com.cyderex.ide.deploy.core.launching;

import static com.cyderex.ide.deploy.DeployTests.CLOSE_DIALOGS;
import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static com.cyderex.ide.deploy.DeployTests.launchAndWait;
import static com.cyderex.ide.deploy.DeployTests.storeVariables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.modeldoc.IGenerationSettingsFactory;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.DeployTests.Recorder;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.ui.wizards.WebProjectWizard;

/**
 * A "Web Application" launch configuration generates the project through its deployment plan, with
 * the configuration's database mapping applied to the generated application only;
 * the plan's WAR, Ant and Execute SQL tasks run in order, the SQL statements reach
 * the launch log over the event socket; the log lands on the "Project Build" console; a
 * plan's "Generate Documentation" task writes the model's document. A project made by the Web Project wizard is
 * offered the "Web Application" type and is generated and packed by it; an Execute SQL task reaches the PostgreSQL
 * server with the credentials of the configuration (.ci/run makes the server; without it that test is skipped).
 */
public class LocalLaunchTest {

	/**
	 * Per-task attribute key prefix; the appended index (TASK + 0, TASK + 1, ...) gives each
	 * task's position in the plan.
	 */
	private static final String TASK = DeployLaunchAttribute.TASKS.getKey() + ".task";

	/**
	 * Every test uses the same project name; tearDown deletes the project so the next setUp can
	 * create it again.
	 */
	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shopgen");
	private Map<String, String> savedVariables;
	private File deployDir;

	/**
	 * Collects the outcome string and the messages the assertions read; added in setUp and removed
	 * in tearDown.
	 */
	private final Recorder listener = new Recorder(true);

	/** Reading the model is behind the licence: the state an accepted licence leaves. */
	@Before
	public void setUp() throws Exception {
		// Comes first because reading the model depends on an accepted licence.
		acceptLicence();
		deployDir = Files.createTempDirectory("deploy").toFile();
		// The three variables point into the temp directory, e.g. webapps_loc becomes
		// deployDir/webapps; their previous values are kept in savedVariables and restored in
		// tearDown.
		savedVariables = storeVariables("deploy_loc", deployDir.getPath(),
				"webapps_loc", new File(deployDir, "webapps").getPath(), "build_loc", new File(deployDir, "build").getPath());
		DeployCore.getDefault().addDeployListener(listener);

		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		// AVOID_NATURE_CONFIG records the nature without running its configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		// db1 is an H2 file database inside the project and db2 a PostgreSQL one used by the
		// mapping and credentials tests; the site view's home is page2, not the first page, which
		// the welcome-file test relies on.
		String model = "<WebProject xmlns:db='http://www.cyderex.com/2006/WebML/Database' id='prj' name='Shop' sample2='true'>"
				+ "<ServiceDataProviders id='sdp'><db:Database id='db1' name='Shop DB' type='H2 (in-memory)'"
				+ " url='jdbc:h2:${project_loc}/data/shop' username='sa' password=''/></ServiceDataProviders><DomainModel id='dm'>"
				+ "<db:Database id='db2' name='Orders DB' type='PostgreSQL 9' url='jdbc:postgresql://localhost/orders'/>"
				+ "<Class id='cls1' name='Customer' duration='persistent'>"
				+ "<Attribute id='att1' name='name' type='string'/></Class></DomainModel><WebModel id='wm'>"
				+ "<SiteView id='sv1' name='Public' home='sv1#page2'><Page id='sv1#page1' name='Home'/><Page id='sv1#page2' name='Offers'/>"
				+ "</SiteView></WebModel></WebProject>";
		project.getFile("Model.wr").create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);
		// The Ant target writes ${project_name} to built-by.txt in ${output_folder}; the plan test
		// reads that file both in the output and inside the WAR to prove the order.
		String ant = "<project default='mark'><target name='mark'>"
				+ "<echo file='${output_folder}/built-by.txt' message='${project_name}'/></target></project>";
		project.getFile("build.xml").create(new ByteArrayInputStream(ant.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	@After
	public void tearDown() throws Exception {
		// a failed plan job is reported in the workbench's (non-blocking) problem dialog
		CLOSE_DIALOGS.run();
		DeployCore.getDefault().removeDeployListener(listener);
		// Restores the variables saved in setUp.
		WRVariablesUtils.storeVariables(savedVariables);
		// Drops the registered model before the project is deleted.
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		FileUtils.deleteQuietly(deployDir);
		clearLicence();
	}

	/**
	 * Builds a task's attribute map from type plus key/value pairs, e.g. task("WAR", "fileName",
	 * "x.war") gives {type=WAR, fileName=x.war}; an odd count of keysAndValues throws
	 * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
	 */
	private static Map<String, String> task(String type, String... keysAndValues) {
		Map<String, String> task = new HashMap<String, String>();
		task.put("type", type);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			task.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return task;
	}

	/** Launches the configuration as the Build configurations dialog does and waits (bounded) for its end. */
	private void launch(ILaunchConfigurationWorkingCopy configuration) throws Exception {
		// doSave returns the saved configuration, and that is the one launched; launchAndWait
		// bounds the wait for the plan's end.
		launchAndWait(listener, () -> configuration.doSave().launch("cyderexBuild", new NullProgressMonitor(), false));
		// Events are then dispatched until the queue is empty, so work posted through asyncExec
		// during the plan has run before the assertions.
		Display display = Display.getCurrent();
		// the console is filled through asyncExec
		while (display.readAndDispatch()) {
		}
	}

	private ILaunchConfigurationWorkingCopy newConfiguration() throws Exception {
		// Every configuration made here is of the local web type, in BUILD mode, named "shop", for
		// the test project.
		return DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(LocalLaunchConfigurationDelegate.TYPE_ID), project, "shop", DeployConstants.LaunchMode.BUILD);
	}

	@Test
	public void planGeneratesRunsSqlPacksAndRunsAnt() throws Exception {
		File script = new File(deployDir, "init.sql");
		// Two statements split by ";", the same separator the task is given, so the log is
		// expected to show "Executing statement 2 of 2".
		FileUtils.writeStringToFile(script, "CREATE TABLE CUSTOMER (OID INT PRIMARY KEY, NAME VARCHAR(40));\n"
				+ "INSERT INTO CUSTOMER VALUES (1, 'Ada');", StandardCharsets.UTF_8);
		ILaunchConfigurationWorkingCopy configuration = newConfiguration();
		// Tasks run by index: generate, SQL on db1 in a transaction, Ant, then WAR; finding
		// built-by.txt in the WAR relies on Ant at index 2 running before WAR at index 3.
		configuration.setAttribute(TASK + 0, task("Generate Web Application"));
		configuration.setAttribute(TASK + 1, task("Execute SQL", "file", script.getPath(), "database", "db1", "separator", ";",
				"enableTransaction", "true"));
		configuration.setAttribute(TASK + 2, task("Ant", "buildFile", "build.xml"));
		configuration.setAttribute(TASK + 3, task("WAR", "fileName", "${project_name}.war"));
		// the configuration's database mapping replaces the model's in the generated application only
		String urlKey = DeployLaunchAttribute.DATABASE_MAPPING_URL.getKey().replaceFirst("\\.", ".\\$db2\\$.");
		// urlKey inserts "$db2$" after the first dot of the mapping key, e.g. a key "x.y" becomes
		// "x.$db2$.y", which ties the URL to db2.
		configuration.setAttribute(urlKey, "jdbc:h2:mem:deployed");
		launch(configuration);

		assertEquals(String.valueOf(listener.messages), "done", listener.outcome);
		File output = new File(deployDir, "shopgen");
		assertTrue(new File(output, "WEB-INF/web.xml").isFile());
		// The generated descriptor of db2 carries the mapped URL, while the next assertion checks
		// that the model's db2 still has its own PostgreSQL URL.
		assertTrue(FileUtils.readFileToString(new File(output, "WEB-INF/descr/db2.xml"), StandardCharsets.UTF_8)
				.contains("jdbc:h2:mem:deployed"));
		assertTrue(MFPlugin.getModelOrCreate(project.getFile("Model.wr"), "webml").getElementById("db2").valueOf("@url")
				.equals("jdbc:postgresql://localhost/orders"));
		// Generation leaves its settings in the project's .Temp~ folder, and the SQL task writes
		// SQL.xml there.
		assertTrue(project.getFile(".Temp~/GenerationConfig.xml").exists());
		assertTrue(String.valueOf(listener.messages), listener.messages.contains("task done: Execute SQL"));
		assertTrue(FileUtils.readFileToString(project.getFile(".Temp~/SQL.xml").getLocation().toFile(), StandardCharsets.UTF_8)
				.contains("DBResult"));
		assertTrue("the statements reach the log over the event socket: " + listener.messages,
				listener.messages.contains("Executing statement 2 of 2"));
		// Trimmed so only the project name that echo wrote is compared.
		assertEquals("shopgen", FileUtils.readFileToString(new File(output, "built-by.txt"), StandardCharsets.UTF_8).trim());
		// ${project_name} in fileName expands to shopgen, so the WAR is deployDir/shopgen.war.
		try (ZipFile war = new ZipFile(new File(deployDir, "shopgen.war"))) {
			assertNotNull(war.getEntry("WEB-INF/web.xml"));
			assertNotNull("the Ant task ran before the WAR", war.getEntry("built-by.txt"));
		}
		TextConsole console = null;
		// If several consoles are named "Project Build", the last one listed is used.
		for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if ("Project Build".equals(c.getName())) {
				console = (TextConsole) c;
			}
		}
		assertNotNull("no Project Build console", console);
		// the console's document is filled asynchronously
		Display display = Display.getCurrent();
		long deadline = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s while dispatching events, since the console document is written
		// asynchronously.
		while (!console.getDocument().get().contains("WAR creation done") && System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		assertTrue(console.getDocument().get(), console.getDocument().get().contains("WAR creation done"));
	}

	/** The generated application's welcome file is the home its site view names, not the model's first page. */
	@Test
	public void welcomeFileIsTheSiteViewsHome() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = newConfiguration();
		configuration.setAttribute(TASK + 0, task("Generate Web Application"));
		launch(configuration);

		assertEquals(String.valueOf(listener.messages), "done", listener.outcome);
		String webXml = FileUtils.readFileToString(new File(deployDir, "shopgen/WEB-INF/web.xml"), StandardCharsets.UTF_8);
		// sv1_page2.html comes from page2's id, the site view's home, not page1, the first page in
		// the model.
		assertTrue(webXml, webXml.contains("<welcome-file>sv1_page2.html</welcome-file>"));
	}

	@Test
	public void wizardWebProjectIsGeneratedAndPacked() throws Exception {
		IProject web = ResourcesPlugin.getWorkspace().getRoot().getProject("wizardweb");
		WebProjectWizard.createProject(web, null, null, new NullProgressMonitor());
		try {
			// The local web type must be offered for the wizard-made project before a
			// configuration of it is built.
			assertTrue(DeployCore.getDefault().getSupportedTypeIdByProject(web).contains(LocalLaunchConfigurationDelegate.TYPE_ID));
			ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
					.getLaunchManager().getLaunchConfigurationType(LocalLaunchConfigurationDelegate.TYPE_ID), web, "web",
					DeployConstants.LaunchMode.BUILD);
			configuration.setAttribute(TASK + 0, task("Generate Web Application"));
			// deleteDeploymentFolder is true, so the check below looks only at the WAR file and
			// its web.xml entry.
			configuration.setAttribute(TASK + 1, task("WAR", "fileName", "${project_name}.war", "deleteDeploymentFolder", "true"));
			launch(configuration);

			assertEquals(String.valueOf(listener.messages), "done", listener.outcome);
			File file = new File(deployDir, "wizardweb.war");
			assertTrue(String.valueOf(listener.messages), file.isFile());
			try (ZipFile war = new ZipFile(file)) {
				assertNotNull(war.getEntry("WEB-INF/web.xml"));
			}
		} finally {
			// In finally so this extra project is removed even when an assertion fails; tearDown
			// handles only shopgen.
			MFPlugin.getDefault().unregisterModel(web.getFile("Model.wr"));
			web.delete(true, true, null);
		}
	}

	@Test
	public void sqlTaskReachesPostgreSQLWithTheConfigurationsCredentials() throws Exception {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 5432), 1000);
		} catch (Exception e) {
			assumeTrue("no PostgreSQL server", false);
		}
		File script = new File(deployDir, "pg.sql");
		// CREATE then DROP, so the table does not stay on the server after a successful run.
		FileUtils.writeStringToFile(script, "CREATE TABLE DEPLOYSQL (OID INT PRIMARY KEY);\nDROP TABLE DEPLOYSQL;", StandardCharsets.UTF_8);
		ILaunchConfigurationWorkingCopy configuration = newConfiguration();
		configuration.setAttribute(TASK + 0, task("Execute SQL", "file", script.getPath(), "database", "db2", "separator", ";",
				"enableTransaction", "true"));
		// the Providers tab's mapping of db2: this machine's server, its user and password (not encrypted)
		for (DeployLaunchAttribute attribute : new DeployLaunchAttribute[] { DeployLaunchAttribute.DATABASE_MAPPING_URL,
				DeployLaunchAttribute.DATABASE_MAPPING_USERNAME, DeployLaunchAttribute.DATABASE_MAPPING_PASSWORD }) {
			// Same key rewrite as in the plan test; the URL attribute gets the JDBC URL, and
			// username and password both get the same plain string.
			String key = attribute.getKey().replaceFirst("\\.", ".\\$db2\\$.");
			configuration.setAttribute(key, attribute == DeployLaunchAttribute.DATABASE_MAPPING_URL
					? "jdbc:postgresql://127.0.0.1:5432/cyderex" : "cyderex");
		}
		// Encryption is off for db2's mapping, so the password set above is used as written.
		configuration.setAttribute(DeployLaunchAttribute.ENCRYPT_DATABASE_MAPPING_PASSWORD.getKey().replaceFirst("\\.",
				".\\$db2\\$."), false);
		launch(configuration);

		assertEquals(String.valueOf(listener.messages), "done", listener.outcome);
	}

	@Test
	public void failingStatementStopsThePlan() throws Exception {
		File script = new File(deployDir, "broken.sql");
		// The second statement targets a table that does not exist, so the SQL task fails on it.
		FileUtils.writeStringToFile(script, "CREATE TABLE T (A INT);\nINSERT INTO NOWHERE VALUES (1);", StandardCharsets.UTF_8);
		ILaunchConfigurationWorkingCopy configuration = newConfiguration();
		configuration.setAttribute(TASK + 0, task("Execute SQL", "file", script.getPath(), "database", "db1", "separator", ";",
				"enableTransaction", "true"));
		// A WAR task after the failing one; its absence from the messages shows the plan stopped
		// there.
		configuration.setAttribute(TASK + 1, task("WAR"));
		launch(configuration);

		// The outcome must be non-null and start with "stopped".
		assertTrue(String.valueOf(listener.outcome), listener.outcome != null && listener.outcome.startsWith("stopped"));
		// The failed Execute SQL task still reports "task done"; only the tasks after it are
		// skipped.
		assertTrue(String.valueOf(listener.messages), listener.messages.contains("task done: Execute SQL"));
		assertTrue("the plan stops at the failed task", !listener.messages.contains("task done: WAR"));
	}

	/** A launch the user cancels as it starts ends as stopped, so what waits for its end is released. */
	@Test
	public void launchCanceledAtItsStartEndsStopped() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = newConfiguration();
		configuration.setAttribute(TASK + 0, task("WAR"));
		// Constructed with false, it overrides deployStart without calling super and cancels the
		// monitor the plan passes in.
		Recorder canceler = new Recorder(false) {
			@Override
			public void deployStart(DeployContext context, IProgressMonitor monitor) {
				monitor.setCanceled(true);
			}
		};
		// Added after the test's own listener, so both hear the start; the finally removes the
		// canceler even if launch throws.
		DeployCore.getDefault().addDeployListener(canceler);
		try {
			// Launched directly, without launchAndWait; the assertion below checks that the test's
			// listener still got a stopped outcome.
			configuration.doSave().launch("cyderexBuild", new NullProgressMonitor(), false);
		} finally {
			DeployCore.getDefault().removeDeployListener(canceler);
		}

		// The exact outcome text, trailing "null" included.
		assertEquals("stopped: Generation Canceled by User null", listener.outcome);
	}

	/** A plan's "Generate Documentation" task writes the model's document (the model opens in its editor). */
	@Test
	public void documentationTaskWritesTheDocument() throws Exception {
		File target = new File(deployDir, "doc");
		ILaunchConfigurationWorkingCopy configuration = newConfiguration();
		// Every option is passed as a string; GENERATE_DIAGRAMS set to "false" leaves diagrams out
		// of the document.
		configuration.setAttribute(TASK + 0, task("Generate Documentation", "docFormat", "PDF", "targetPath", target.getPath(),
				"title", "Shop", "maxDiagramWidthStr", "800", "diagramFormatStr", "PNG", "summarySectionFilter", "SHOW_ALL",
				"detailsSectionFilter", "SHOW_ALL", IGenerationSettingsFactory.GENERATE_DIAGRAMS.key, "false"));
		try {
			launch(configuration);
		} finally {
			// Closes the editor the task opened on the model, even when the launch throws.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		}

		assertEquals(String.valueOf(listener.messages), "done", listener.outcome);
		// Searches the target folder recursively for at least one PDF.
		assertTrue(FileUtils.listFiles(target, new String[] { "pdf" }, true).size() > 0);
	}

	/** DeployUI.runDeploy runs a project's deploy configuration by name and returns when it is done. */
	@Test
	public void runDeployWaitsForTheNamedConfiguration() throws Throwable {
		// DEPLOY mode, under the name "release" that runDeploy looks up below.
		ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(LocalLaunchConfigurationDelegate.TYPE_ID), project, "release",
				DeployConstants.LaunchMode.DEPLOY);
		configuration.setAttribute(TASK + 0, task("Generate Web Application"));
		configuration.doSave();
		// bounds the wait of runDeploy (a modal wait dialog) should the deploy never end
		Display.getCurrent().timerExec(180000, CLOSE_DIALOGS);
		// The timer set above closes dialogs after 180 s, ending runDeploy's modal wait if the
		// deploy never ends; timerExec(-1) in finally cancels it.
		try {
			DeployUI.runDeploy(project, "release");
		} finally {
			Display.getCurrent().timerExec(-1, CLOSE_DIALOGS);
		}

		assertEquals(String.valueOf(listener.messages), "done", listener.outcome);
		// web.xml under deployDir/shopgen shows generation finished before runDeploy returned.
		assertTrue(new File(deployDir, "shopgen/WEB-INF/web.xml").isFile());
	}
}
