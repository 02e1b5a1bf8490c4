/*
 * Each test gets a new project with the web nature, a model whose only class Customer is mapped to
 * a table CUSTOMER of an H2 database under the project, and an ORDERS table made by running a
 * script through ExecuteSQLJob. The model is registered for Model.wr and given an id provider, and
 * a repeating UI timer closes every dialog except a wizard, keeping its title in dialogs for
 * failure messages. Database work goes through inBackground, which waits on a worker thread while
 * the UI thread keeps dispatching. Tests then run the silent synchronization, or build a
 * DBSyncModel from freshly read metadata and check its entities, the validator and the wizard
 * page's actions.
 */
package com.cyderex.ide.ui.dbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizeWizard;
import com.cyderex.ide.ui.jobs.ExecuteSQLJob;

/**
 * The silent synchronization (DBSyncPlugin.synchronizeDatabase) on an H2 database of the project, which
 * exports the unmapped class and imports the table the model lacks, and stops on an unknown database
 * type; the decisions of the wizard's first page (export all, undo, redo) and the validator's refusal of
 * an export without schema. The table is made beforehand by the Execute SQL job.
 */
public class DatabaseSynchronizerTest {

	private IProject project;
	private IWebProject root;
	private IDatabase db;
	/**
	 * Titles of the dialogs the timer closed, put in front of failure messages so a refused step
	 * shows why.
	 */
	private final List<String> dialogs = new ArrayList<String>();

	@Before
	public void createProjectAndTable() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("dbsync-silent");
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { ComponentsProjectType.WEB.projectNatureId });
		// AVOID_NATURE_CONFIG records the nature id without running the nature's configure step.
		project.setDescription(description, IResource.AVOID_NATURE_CONFIG, null);
		// Customer is mapped to CUSTOMER, which the database lacks, while ORDERS will exist
		// without a class, giving one export and one import to find.
		String xml = "<WebProject id='prj' xmlns:db='http://www.cyderex.com/2006/WebML/Database'><DomainModel id='dm'>"
				+ "<db:Database id='db1' name='Shop' type='H2 (in-memory)' url='jdbc:h2:${project_loc}/shop' username='sa'"
				+ " schema='PUBLIC' schemaRegex='PUBLIC'/>"
				+ "<Class id='cls1' name='Customer' duration='persistent' db:database='db1' db:table='CUSTOMER'>"
				+ "<Attribute id='att1' name='oid' type='integer' key='true' db:column='OID'/>"
				+ "<Attribute id='att2' name='name' type='string' db:column='NAME'/></Class></DomainModel></WebProject>";
		root = (IWebProject) MFRegistry.getModelFactory("webml").createRootElement(
				MFPlugin.createReader("webml").read(new StringReader(xml)));
		// Registering the root for Model.wr lets code that asks for the file's model find this
		// one; @After unregisters it.
		MFPlugin.getDefault().registerModel(project.getFile("Model.wr"), root);
		// new elements take their ids from the provider that the editor gives its model
		MFUIPlugin.initIdProvider(root, project);
		db = (IDatabase) root.getElementById("db1");
		// a dialog would stop the run: any one but the wizard is closed
		Display display = Display.getCurrent();
		// Checks every 200 ms for open dialogs; a wizard is left open so the export test can drive
		// it.
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof Dialog && !(shell.getData() instanceof WizardDialog)) {
						dialogs.add(shell.getText());
						((Dialog) shell.getData()).close();
					}
				}
				// Keeps running across the whole test and stops once deleteProject has cleared
				// project.
				if (project != null) {
					display.timerExec(200, this);
				}
			}
		});
		// Before any test body runs, the database holds ORDERS only.
		executeScript("orders.sql", "CREATE TABLE ORDERS (ID INTEGER PRIMARY KEY, TOTAL DECIMAL(10,2));\n");
	}

	private void executeScript(String name, String sql) throws Exception {
		// The script is written into the project folder and the job gets its path, its charset
		// UTF-8 and ";" as the statement separator.
		File script = new File(project.getLocation().toFile(), name);
		Files.write(script.toPath(), sql.getBytes(StandardCharsets.UTF_8));
		Job job = new ExecuteSQLJob(project, db, Collections.singletonList(script.getPath()),
				Collections.singletonList("UTF-8"), ";", true);
		job.schedule();
		// The join runs on a worker so the UI thread stays free for the job's syncExecs; it waits
		// at most 60 s inside inBackground's two-minute bound.
		inBackground(() -> job.join(60000, null));
		// The job writes its result into .Temp~/SQL.xml; the DBResult check shows the script ran,
		// and a failure prints the whole file.
		String result = new String(Files.readAllBytes(new File(project.getLocation().toFile(), ".Temp~/SQL.xml").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(result, result.contains("DBResult"));
	}

	@After
	public void deleteProject() throws CoreException {
		MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
		project.delete(true, true, null);
		project = null;
	}

	/**
	 * Runs the call off the UI thread, as the program's jobs do, while the UI thread serves the syncExecs of the
	 * call (and of the Ant run's console logging). Bounded to two minutes.
	 */
	static <T> T inBackground(Callable<T> call) throws Exception {
		// Must be called on the UI thread: Display.getCurrent() is used to pump events while the
		// worker runs.
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		Display display = Display.getCurrent();
		// Loops until the task is done or 120000 ms have passed, draining all pending UI events
		// and then sleeping 5 ms between rounds.
		for (long end = System.currentTimeMillis() + 120000; !task.isDone() && System.currentTimeMillis() < end;) {
			while (display.readAndDispatch()) {
			}
			Thread.sleep(5);
		}
		// If the call is still running after two minutes this waits one more second and then
		// throws TimeoutException; an exception from the call comes out wrapped in
		// ExecutionException.
		return task.get(1, TimeUnit.SECONDS);
	}

	private IMFElement classOfTable(String table) {
		for (IMFElement cls : root.getElementsByQualifiedName("Class")) {
			// Compared ignoring case, so ORDERS matches a mapped table name whatever its case;
			// null when no class maps the table.
			if (table.equalsIgnoreCase(cls.valueOf("@db:table"))) {
				return cls;
			}
		}
		return null;
	}

	@Test
	public void silentSynchronizationExportsTheClassAndImportsTheTable() throws Exception {
		inBackground(() -> {
			DBSyncPlugin.synchronizeDatabase(project, db, true, new NullProgressMonitor());
			return null;
		});

		IMFElement orders = classOfTable("ORDERS");
		// Prefixes the closed dialogs' titles to the full model XML, so any failed assertion below
		// shows both.
		String model = dialogs + ((MFElement) root).getDOMElement().asXML();
		assertTrue(model, orders != null);
		// The table's two columns, ID and TOTAL, must become two attributes of the imported class.
		assertEquals(model, 2, orders.selectElements("Attribute").size());
		// the second refresh after the update reads the new table CUSTOMER from the database
		assertTrue(model, model.contains("name=\"CUSTOMER\""));
	}

	/** The synchronization model of the database, its metadata read first (as the wizard's jobs do). */
	private DBSyncModel syncModel() throws Exception {
		// The metadata is read on a worker thread, then appended on the UI thread before the
		// factory builds the synchronization model from it.
		Element metaData = inBackground(() -> MetaDataHelper.retrieveMetaData(project, db, null));
		MetaDataHelper.appendMetaData(project, db, metaData, new NullProgressMonitor());
		return new ModelFactory(db, null).createSynchronizationModel();
	}

	private static Entity entity(DBSyncModel model, String table) {
		for (Entity entity : model.getAllEntities()) {
			if (table.equalsIgnoreCase(entity.getTable())) {
				return entity;
			}
		}
		return null;
	}

	private void setAttribute(IMFElement element, String name, String value) {
		MFUpdater updater = root.getModelUpdater();
		// The change goes through the model's updater and is applied by update(true), not written
		// into the DOM directly.
		updater.prepareToSetAttribute(element, name, value, getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		updater.update(true);
	}

	@Test
	public void unknownTypeStopsTheSilentSynchronization() throws Exception {
		// An unknown type; the call below runs on the UI thread since it must fail before any
		// database work.
		setAttribute(db, "type", "Nope");
		try {
			DBSyncPlugin.synchronizeDatabase(project, db, true, new NullProgressMonitor());
			fail("synchronized a database of an unknown type");
		} catch (Exception e) {
			// The message is matched exactly, so rewording it in the plugin breaks this test.
			assertEquals("Unrecognized database type 'Nope'", e.getMessage());
		}
		// No class for ORDERS shows the run stopped before importing anything.
		assertNull(classOfTable("ORDERS"));
	}

	@Test
	public void exportWithoutSchemaIsRefusedWhereTheDatabaseHasSchemas() throws Exception {
		// The schema is emptied while schemaRegex still reads PUBLIC; the validator must then
		// refuse the export of CUSTOMER.
		setAttribute(db, "schema", "");
		DBSyncModel model = syncModel();
		ModelValidator.ValidationResult result = new ModelValidator(model).validate(entity(model, "CUSTOMER"));
		assertTrue(result.isError);
		assertEquals("The schema name is missing.", result.msg);
	}

	@Test
	public void importedViewIsNamedWithoutTheViewSuffix() throws Exception {
		executeScript("totals.sql", "CREATE VIEW TOTALS_VIEW AS SELECT ID, TOTAL FROM ORDERS;\n");
		// TOTALS_VIEW must become the model name Totals: the suffix is dropped and the rest
		// written with only its first letter upper case.
		assertEquals("Totals", entity(syncModel(), "TOTALS_VIEW").getModelName());
	}

	@Test
	public void exportAllIsUndoneAndRedoneOnTheFirstPage() throws Exception {
		DBSyncModel model = syncModel();
		Entity customer = entity(model, "CUSTOMER");
		Entity orders = entity(model, "ORDERS");
		// Customer exists only in the model and ORDERS only in the database, so they start as OUT
		// and IN.
		assertEquals(Constants.Status.OUT, customer.getStatus());
		assertEquals(Constants.Status.IN, orders.getStatus());

		// opened as DatabaseSynchronizer.openWizard opens it, but not blocking
		SynchronizeWizard wizard = new SynchronizeWizard(project, model, null);
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(db));
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// Not blocking, so this thread goes on to drive the page's actions; the finally block
		// closes the dialog even when an assertion fails.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			SynchronizationPage page = (SynchronizationPage) wizard.getPages()[0];
			// Action ids are the operation name plus "_ALL"; export all touches only OUT entities,
			// so ORDERS keeps no operation.
			page.getAction(Constants.Operation.EXPORT + "_ALL").run();
			assertEquals(dialogs.toString(), Constants.Operation.EXPORT, customer.getOperation());
			assertNull(orders.getOperation());
			// UNDO clears Customer's export, and REDO must set it again.
			page.getAction("UNDO").run();
			assertNull(customer.getOperation());
			page.getAction("REDO").run();
			assertEquals(Constants.Operation.EXPORT, customer.getOperation());
		} finally {
			dialog.close();
		}
	}
}
