/*
 * Runs a two-task deployment plan (Synchronize Databases, then Generate Web Application) on a
 * workspace project holding a written model, and checks one of three results: the runtime H2
 * database, the DDL script, or a stopped plan. Each test writes the model and launches on a
 * background thread while the UI thread pumps events. Meanwhile a self-rescheduling timer runnable
 * answers the synchronization wizard, closes other dialogs and records what it saw in dialogs. The
 * deploy listener records outcome and messages and, after each task, captures the DDL temp file
 * text. setUp registers the listener, creates the project with its nature and starts the timer;
 * tearDown sets done first to end that timer, then undoes the rest.
 */
package com.cyderex.ide.deploy.core.launching;

import static com.cyderex.ide.deploy.DeployTests.acceptLicence;
import static com.cyderex.ide.deploy.DeployTests.clearLicence;
import static com.cyderex.ide.deploy.DeployTests.storeVariables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.deploy.DeployTests.Recorder;
import com.cyderex.ide.deploy.core.DeployConstants;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.dbsync.MetaDataHelper;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizeWizard;

/**
 * A plan holding "Synchronize Databases" brings the runtime database of a model database (@runtimeURL,
 * @runtimeUsername, @runtimePassword) up to the model before generation: the synchronization wizard opens on its
 * SQL page (answered "Save and Execute" by the test) and the runtime H2 database gets the mapped table; a database
 * marked @createDDL gets its DDL script written instead (no wizard).
 */
public class DatabasesLaunchTest {

	/**
	 * Prefix of the per-task attribute keys: the task's position is appended, so TASK + 0 is the
	 * first task and TASK + 1 the second, which fixes the plan's order.
	 */
	private static final String TASK = DeployLaunchAttribute.TASKS.getKey() + ".task";

	private final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("dbdeploy");
	/**
	 * What the answering timer saw: "wizard" once per synchronization wizard shell, the title of
	 * each other dialog it closed, or an exception text when finishing failed; assertions print it
	 * in their failure messages.
	 */
	private final List<String> dialogs = new CopyOnWriteArrayList<String>();
	private Map<String, String> savedVariables;
	private File deployDir;
	/**
	 * Volatile, like done and decline below, so a value written on one thread (the listener
	 * callback, the test, tearDown) is seen by the thread that reads it.
	 */
	private volatile String ddl;
	/**
	 * Set in tearDown; the answering runnable stops rescheduling itself once it reads true.
	 */
	private volatile boolean done;
	/**
	 * When true, the answering runnable closes the synchronization wizard instead of finishing it.
	 */
	private volatile boolean decline;
	/**
	 * When each synchronization wizard shell was first answered; a plain HashMap, touched only by
	 * the answering runnable, which timerExec runs on the UI thread.
	 */
	private final Map<Shell, Long> answered = new HashMap<Shell, Long>();

	private final Recorder listener = new Recorder(true) {
		@Override
		public void taskDone(DeployContext context, DeploymentTaskType task) {
			super.taskDone(context, task);
			// the DDL script lives as long as the plan runs
			File script = context.getTempFile("db1");
			if (script != null) {
				try {
					ddl = FileUtils.readFileToString(script, StandardCharsets.UTF_8);
				} catch (Exception e) {
					// A read failure is kept as the exception text, so the assertions on ddl show
					// it rather than a bare null.
					ddl = e.toString();
				}
			}
		}
	};

	/**
	 * Answers the synchronization wizard once with Finish (its SQL page: "Save and Execute"), or Cancel when declining;
	 * closes any other dialog.
	 */
	private final Runnable answer = new Runnable() {
		public void run() {
			// Each round walks every shell of the display; a round runs every 300 ms until done is
			// set.
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.isDisposed()) {
					// closed with a dialog closed before it in this round
					continue;
				}
				if (shell.getData() instanceof WizardDialog && !shell.isVisible()) {
					// still being made (its SQL page reads the databases first): answered once shown
					continue;
				}
				if (shell.getData() instanceof WizardDialog && ((WizardDialog) shell.getData()).getCurrentPage() != null
						&& ((WizardDialog) shell.getData()).getCurrentPage().getWizard() instanceof SynchronizeWizard) {
					// putIfAbsent returns null only in the first round a given shell is seen, so
					// "wizard" is recorded and Finish is pressed once per shell; later rounds get
					// that first time back.
					Long answeredAt = answered.putIfAbsent(shell, Long.valueOf(System.currentTimeMillis()));
					if (answeredAt == null) {
						dialogs.add("wizard");
					}
					// Worked case: a wizard first answered at time t and still open is skipped in
					// the rounds up to about t+60000 ms and closed in the first round after that;
					// with decline set it is recorded and closed in its very first round.
					if (decline || (answeredAt != null && System.currentTimeMillis() - answeredAt.longValue() > 60000)) {
						// declined, or not closed a minute after its Finish: no run waits for ever
						shell.close();
						continue;
					} else if (answeredAt != null) {
						continue;
					}
					try {
						// finishPressed is protected in WizardDialog, so it is reached by
						// reflection to act as the Finish button would.
						Method finish = WizardDialog.class.getDeclaredMethod("finishPressed");
						finish.setAccessible(true);
						finish.invoke(shell.getData());
					} catch (Exception e) {
						// A failed reflective call is recorded and the shell closed, so the plan
						// does not stay blocked on the wizard.
						dialogs.add(e.toString());
						shell.close();
					}
				} else if (shell.getData() instanceof Dialog) {
					// Any other JFace dialog is recorded by its title and closed unanswered.
					dialogs.add(shell.getText());
					((Dialog) shell.getData()).close();
				}
			}
			if (!done) {
				// Reschedules itself; once done is set, the chain ends after the current round.
				Display.getCurrent().timerExec(300, this);
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		acceptLicence();
		// Holds the deploy output and both H2 database files, the design one and the runtime one.
		deployDir = Files.createTempDirectory("dbdeploy").toFile();
		// Points deploy_loc and webapps_loc into the temp directory; the previous values returned
		// here are put back in tearDown.
		savedVariables = storeVariables("deploy_loc", deployDir.getPath(), "webapps_loc", new File(deployDir, "webapps").getPath());
		DeployCore.getDefault().addDeployListener(listener);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "com.cyderex.ide.wrprojectnature" });
		// AVOID_NATURE_CONFIG records the nature id without running its configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		// Started before any launch, so a wizard opened during the launch is answered.
		Display.getCurrent().timerExec(300, answer);
	}

	@After
	public void tearDown() throws Exception {
		// Set before anything else, so the answering chain stops even if a later cleanup step
		// throws.
		done = true;
		DeployCore.getDefault().removeDeployListener(listener);
		WRVariablesUtils.storeVariables(savedVariables);
		// Drops the registered model of Model.wr before its project is deleted.
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		FileUtils.deleteQuietly(deployDir);
		clearLicence();
	}

	/** The model: db1 (design H2 database, with the given extra attributes) maps class Customer; db2 reads the runtime one. */
	private void model(String db1Attributes) throws Exception {
		// One runtime URL serves as db2's url and as db1's runtimeURL, so reading db2 after the
		// plan shows what synchronization did to db1's runtime database; db1's design URL is a
		// different file.
		String runtime = "jdbc:h2:" + new File(deployDir, "runtime").getPath();
		String model = "<WebProject xmlns:db='http://www.cyderex.com/2006/WebML/Database' id='prj' name='DbDeploy' sample2='true'>"
				+ "<ServiceDataProviders id='sdp'><db:Database id='db2' name='Runtime' type='H2 (in-memory)' url='" + runtime
				+ "' username='sa' password='pw' schema='PUBLIC' schemaRegex='PUBLIC'/></ServiceDataProviders><DomainModel id='dm'>"
				+ "<db:Database id='db1' name='Shop' type='H2 (in-memory)' url='jdbc:h2:" + new File(deployDir, "design").getPath()
				+ "' username='sa' schema='PUBLIC' schemaRegex='PUBLIC' runtimeType='H2 (in-memory)' runtimeURL='" + runtime
				+ "' runtimeUsername='sa' runtimePassword='pw' " + db1Attributes + "/>"
				+ "<Class id='cls1' name='Customer' duration='persistent' db:database='db1' db:table='CUSTOMER'>"
				+ "<Attribute id='att1' name='oid' type='integer' key='true' db:column='OID'/>"
				+ "<Attribute id='att2' name='name' type='string' db:column='NAME'/></Class></DomainModel><WebModel id='wm'>"
				+ "<SiteView id='sv1' name='Public'><Page id='sv1#page1' name='Home'/></SiteView></WebModel></WebProject>";
		// db1Attributes are spliced into db1's element as they are, e.g. "createDDL='true'
		// jndiName='jdbc/shop'", so they must be well-formed XML attributes.
		project.getFile("Model.wr").create(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	/** Launches the plan [Synchronize Databases, Generate Web Application] off the UI thread, as the launch dialog does. */
	private void launch() throws Exception {
		ILaunchConfigurationWorkingCopy configuration = DeployCore.createNewLaunchConfiguration(DebugPlugin.getDefault()
				.getLaunchManager().getLaunchConfigurationType(LocalLaunchConfigurationDelegate.TYPE_ID), project, "dbs",
				DeployConstants.LaunchMode.BUILD);
		Map<String, String> sync = new HashMap<String, String>();
		sync.put("type", "Synchronize Databases");
		sync.put("databases", "db1");
		// Stored as the first task's attributes: type selects the task, databases names db1 as the
		// one to synchronize.
		configuration.setAttribute(TASK + 0, sync);
		configuration.setAttribute(TASK + 1, java.util.Collections.singletonMap("type", "Generate Web Application"));
		configuration.doSave();
		// The launch runs off the UI thread because the UI thread must keep dispatching events for
		// the wizard and the answering timer.
		Thread launcher = new Thread(() -> {
			try {
				configuration.launch("cyderexBuild", new NullProgressMonitor(), false);
			} catch (Exception e) {
				// A launch exception becomes the outcome, which also ends the wait loop below.
				listener.outcome = "launch failed: " + e;
			}
		});
		launcher.start();
		// Events are pumped until an outcome is reported or 180 s pass; without decline the loop
		// keeps waiting after the launcher thread ends, because the plan's jobs report later,
		// while with decline it also stops once that thread has ended.
		Display display = Display.getCurrent();
		// a declined wizard ends the launch before its jobs start: no outcome is reported then
		for (long deadline = System.currentTimeMillis() + 180000; listener.outcome == null && (launcher.isAlive() || !decline)
				&& System.currentTimeMillis() < deadline;) {
			if (!display.readAndDispatch()) {
				// Sleeps 20 ms only when no event was waiting, so dispatching stays prompt.
				Thread.sleep(20);
			}
		}
	}

	@Test
	public void runtimeDatabaseGetsTheMappedTable() throws Exception {
		model("");
		launch();

		// Messages and dialogs form the failure text, so a failed run shows what happened.
		assertEquals(listener.messages + " " + dialogs, "done", listener.outcome);
		assertTrue(String.valueOf(dialogs), dialogs.contains("wizard"));
		assertTrue(new File(deployDir, "dbdeploy/WEB-INF/web.xml").isFile());
		// db2 is the model's view of the runtime database, since its url is db1's runtimeURL.
		IDatabase runtime = (IDatabase) MFPlugin.getModelOrCreate(project.getFile("Model.wr"), "webml").getElementById("db2");
		// One-element array so the reader lambda can hand its result back.
		Element[] metaData = new Element[1];
		// Metadata is read on another thread while the UI thread keeps dispatching, for at most 60
		// s; a failure is added to the messages the next assertion prints.
		Thread reader = new Thread(() -> {
			try {
				metaData[0] = MetaDataHelper.retrieveMetaData(project, runtime, null);
			} catch (Exception e) {
				listener.messages.add(e.toString());
			}
		});
		reader.start();
		Display display = Display.getCurrent();
		for (long deadline = System.currentTimeMillis() + 60000; reader.isAlive() && System.currentTimeMillis() < deadline;) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		assertNotNull(String.valueOf(listener.messages), metaData[0]);
		// The quoted table name in the metadata XML is the table synchronization created in the
		// runtime database.
		assertTrue(metaData[0].asXML(), metaData[0].asXML().contains("\"CUSTOMER\""));
		// "Save and Execute" also saves the script in the project
		File scripts = project.getFolder("DBScripts").getLocation().toFile();
		// Reads the first .sql file in DBScripts; an empty folder makes next() throw and fails the
		// test.
		assertTrue(FileUtils.readFileToString(FileUtils.listFiles(scripts, new String[] { "sql" }, false).iterator().next(),
				StandardCharsets.UTF_8).contains("CUSTOMER"));
	}

	@Test
	public void createDDLWritesTheScriptInsteadOfSynchronizing() throws Exception {
		model("createDDL='true' jndiName='jdbc/shop'");
		launch();

		assertEquals(listener.messages + " " + dialogs, "done", listener.outcome);
		// Empty means no dialog at all was seen, neither the wizard nor any other.
		assertTrue("no wizard: " + dialogs, dialogs.isEmpty());
		assertNotNull(String.valueOf(listener.messages), ddl);
		assertTrue(ddl, ddl.startsWith("CREATE DATABASE /*!32312 IF NOT EXISTS*/ `shop`;\nUSE `shop`;\n"));
		assertTrue(ddl, ddl.contains("CUSTOMER"));
		// H2 would create runtime.mv.db under deployDir the first time the runtime URL is opened,
		// so its absence shows that nothing connected to it.
		assertTrue("the runtime database is left alone", !new File(deployDir, "runtime.mv.db").exists());
	}

	@Test
	public void declinedWizardStopsTheDeployBeforeGeneration() throws Exception {
		model("");
		// Set before launch, so the first answering round that finds the wizard closes it.
		decline = true;
		launch();

		assertTrue(String.valueOf(dialogs), dialogs.contains("wizard"));
		// A declined wizard can end the launch with no outcome at all, so null is accepted as well
		// as any outcome other than "done".
		assertTrue(listener.messages + " " + listener.outcome, listener.outcome == null || !listener.outcome.equals("done"));
		// Generation never ran, so no web.xml was written.
		assertTrue(!new File(deployDir, "dbdeploy/WEB-INF/web.xml").exists());
	}
}
