/*
 * Runs the IDE's database jobs against live local servers and checks their results. Each test
 * calls load, which registers an in-memory model with one database element against a fresh project
 * and starts a timer that deals with dialogs. The test then drives the SQL execution job, the
 * metadata refresh or fix, or the job-store table action, and waits on the UI thread for its
 * effect. Tests that need a server first probe its port and are skipped when it is silent. The
 * @After runs the SQL a test left in cleanup, then removes the project.
 */
package com.cyderex.ide.ui.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.dom4j.DocumentHelper;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

import com.cyderex.commons.db.DBConstants;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.actions.RefreshDatabaseAction;
import com.cyderex.ide.ui.dbsync.actions.CreateQuartzTablesAction;

/**
 * Executing an SQL script on the project's database and refreshing its metadata into the model on
 * the PostgreSQL server, and creating the Quartz job-store tables on the job database on the MariaDB
 * server, both on 127.0.0.1 with user, password and database "cyderex" (.ci/run makes them). Without a server its
 * tests are skipped.
 */
public class DatabaseServerJobsTest {

	/**
	 * The current millis in base 36 give a lowercase name that starts with a letter and differs
	 * between runs; for example, 1000 ms gives "trs".
	 */
	private final String name = "t" + Long.toString(System.currentTimeMillis(), 36);
	/**
	 * The titles of every dialog the timer met, shown in waitFor's timeout message.
	 */
	private final List<String> dialogs = new ArrayList<String>();
	private IProject project;
	private IDatabase db;
	private String cleanup;

	/**
	 * True only if a TCP connect to the local port succeeds within 1000 ms; a refused or timed-out
	 * connect gives false, and the socket is closed either way.
	 */
	private static boolean listens(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void load(String projectAttributes, String type, String url) throws Exception {
		load(projectAttributes, type, url, "cyderex");
	}

	/**
	 * The arguments are spliced into the XML as they are, so none may contain a quote. The model
	 * is read from the string and registered against Model.wr, while no Model.wr file is written
	 * here.
	 */
	private void load(String projectAttributes, String type, String url, String password) throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("dbjobs");
		project.create(null);
		project.open(null);
		String xml = "<WebProject id='prj' xmlns:db='http://www.cyderex.com/2006/WebML/Database' " + projectAttributes
				+ "><DomainModel id='dm'><db:Database id='db1' name='Main' type='" + type + "' url='" + url
				+ "' username='cyderex' password='" + password + "' schemaRegex='public'/></DomainModel></WebProject>";
		IWebProject root = (IWebProject) MFRegistry.getModelFactory("webml").createRootElement(
				MFPlugin.createReader("webml").read(new StringReader(xml)));
		MFPlugin.getDefault().registerModel(project.getFile("Model.wr"), root);
		db = (IDatabase) root.getElementById("db1");
		// a dialog would stop the run: the job-store action's confirmation is answered, any other one closed
		Display display = Display.getCurrent();
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof Dialog) {
						dialogs.add(shell.getText());
						if ("Confirm Creation".equals(shell.getText())) {
							shell.getDefaultButton().notifyListeners(SWT.Selection, null);
						} else {
							((Dialog) shell.getData()).close();
						}
					}
				}
				// Once the @After sets project to null, the chain ends at its next tick instead of
				// polling forever.
				if (project != null) {
					display.timerExec(200, this);
				}
			}
		});
	}

	@After
	public void dropTablesAndDeleteProject() throws Exception {
		// project is null when assumeTrue skipped the test before load, so there is nothing to
		// undo. The cleanup runs through execute, which needs the project and db, so it comes
		// before the delete.
		if (project != null) {
			if (cleanup != null) {
				execute(cleanup, false);
			}
			MFPlugin.getDefault().unregisterModel(project.getFile("Model.wr"));
			project.delete(true, true, null);
			project = null;
		}
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		Display display = Display.getCurrent();
		// The loop waits up to two minutes, dispatching UI events so the jobs and the dialog timer
		// can progress and sleeping 5 ms per round. The final assert tests the condition once
		// more.
		for (long end = System.currentTimeMillis() + 120000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			while (display.readAndDispatch()) {
			}
			Thread.sleep(5);
		}
		assertTrue("timed out; dialogs: " + dialogs, condition.getAsBoolean());
	}

	private File temp(String file) {
		return new File(project.getLocation().toFile(), ".Temp~/" + file);
	}

	/** Runs the script as "Execute SQL..." does and gives the script's result (.Temp~/SQL.xml). */
	private String execute(String sql, boolean inTransaction) throws Exception {
		File script = new File(project.getLocation().toFile(), "script.sql");
		Files.write(script.toPath(), sql.getBytes(StandardCharsets.UTF_8));
		// The old result is deleted first, so the file read afterwards belongs to this run; a
		// non-null job result means the job has finished.
		temp("SQL.xml").delete();
		Job job = new ExecuteSQLJob(project, db, Collections.singletonList(script.getPath()),
				Collections.singletonList("UTF-8"), ";", inTransaction);
		job.schedule();
		waitFor(() -> job.getResult() != null);
		return new String(Files.readAllBytes(temp("SQL.xml").toPath()), StandardCharsets.UTF_8);
	}

	private ITable table(String tableName) {
		if (db.getDBMetaData() != null) {
			for (ITable table : db.getDBMetaData().getTableList()) {
				// The names are compared regardless of case. The result is null while there is no
				// metadata or no such table.
				if (tableName.equalsIgnoreCase(table.valueOf("@name"))) {
					return table;
				}
			}
		}
		return null;
	}

	@Test
	public void scriptCreatesATableThatTheRefreshReadsIntoTheModel() throws Exception {
		assumeTrue("PostgreSQL on 127.0.0.1:5432", listens(5432));
		load("", "PostgreSQL 9", "jdbc:postgresql://127.0.0.1:5432/cyderex");
		cleanup = "DROP TABLE " + name + ";\n";
		String result = execute("CREATE TABLE " + name + " (id INTEGER PRIMARY KEY, label VARCHAR(40));\n", false);
		assertTrue(result, result.contains("<DBResult"));

		RefreshDatabaseAction.refresh(db);
		waitFor(() -> table(name) != null);
		// The table has the two columns from the script, id and label.
		assertEquals(2, table(name).getColumnList().size());
	}

	@Test
	public void refusedLoginIsKeptAsTheDatabasesError() throws Exception {
		assumeTrue("PostgreSQL on 127.0.0.1:5432", listens(5432));
		load("", "PostgreSQL 9", "jdbc:postgresql://127.0.0.1:5432/cyderex", "wrong");
		RefreshDatabaseAction.refresh(db);
		waitFor(() -> db.getDBError() != null);
		assertTrue(db.getDBError().getText(), db.getDBError().getText().contains("password authentication failed"));
		assertEquals(null, db.getDBMetaData());
	}

	@Test
	public void failedStatementRollsBackTheTransaction() throws Exception {
		assumeTrue("PostgreSQL on 127.0.0.1:5432", listens(5432));
		load("", "PostgreSQL 9", "jdbc:postgresql://127.0.0.1:5432/cyderex");
		cleanup = "DROP TABLE " + name + ";\n";
		execute("CREATE TABLE " + name + " (id INTEGER PRIMARY KEY);\n", false);
		String result = execute("INSERT INTO " + name + " VALUES (1);\nINSERT INTO " + name + " VALUES (1);\n", true);
		// The second INSERT repeats key 1 and fails, so the failing statement has zero-based index
		// 1.
		assertTrue(result, result.contains("statementIndex=\"1\""));
		// the first row was rolled back with the failed one: its key is free
		result = execute("INSERT INTO " + name + " VALUES (1);\n", true);
		assertTrue(result, result.contains("<DBResult"));
	}

	@Test
	public void fixKeepsAJobSchemaTheMetadataDoesNotList() throws Exception {
		// This test probes no server, since the metadata comes from a parsed document that lists
		// only the public schema and not the project's jobSchema 'jobs'.
		load("db:jobSchema='jobs'", "PostgreSQL 9", "jdbc:postgresql://127.0.0.1:5432/cyderex");
		AppendDatabaseMetaDataJob.appendMetaData(db,
				DocumentHelper.parseText("<DBMetaData><Schema name='public'/></DBMetaData>").getRootElement(), false, new NullProgressMonitor());
		new FixDatabaseMetaDataJob(db).fixMetaData(new NullProgressMonitor());
		assertEquals("jobs", db.getWebProject().valueOf("@db:jobSchema"));
	}

	@Test
	public void quartzTablesAreCreatedOnTheJobDatabase() throws Exception {
		assumeTrue("MariaDB on 127.0.0.1:3306", listens(3306));
		// The prefix is the upper-cased name plus an underscore, for example "TRS_". The cleanup
		// turns off foreign key checks and uses IF EXISTS, so the tables drop in any order even
		// when their creation failed.
		String prefix = name.toUpperCase() + "_";
		load("jobStoreType='Database' db:jobDatabase='db1' db:jobSchema='cyderex' db:jobTablePrefix='" + prefix + "'",
				"MySQL (InnoDB)", "jdbc:mysql://127.0.0.1:3306/cyderex");
		StringBuilder drop = new StringBuilder("SET FOREIGN_KEY_CHECKS = 0;\n");
		for (String table : DBConstants.DEFAULT_JOB_TABLES) {
			drop.append("DROP TABLE IF EXISTS ").append(prefix).append(table.toUpperCase()).append(";\n");
		}
		cleanup = drop.toString();
		CreateQuartzTablesAction action = null;
		// The action is taken from the registered plugin actions; if several match, the last one
		// is used.
		for (PluginSelectionAction registered : MFUIPlugin.getDefault().createPluginActions(null)) {
			if (registered instanceof CreateQuartzTablesAction) {
				action = (CreateQuartzTablesAction) registered;
			}
		}
		action.setSelection(new StructuredSelection(db));
		assertTrue(action.isEnabled());

		action.run();
		// The action runs its own job, so the test waits for a non-empty result file; the run also
		// leaves exactly one script in DBScripts.
		waitFor(() -> temp("SQL.xml").length() > 0);
		String result = new String(Files.readAllBytes(temp("SQL.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(result, result.contains("<DBResult"));
		assertEquals(1, project.getFolder("DBScripts").members().length);

		RefreshDatabaseAction.refresh(db);
		waitFor(() -> table(prefix + "JOB_DETAILS") != null);
	}
}
