package com.cyderex.ide.ui.dbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebProject;

/**
 * The DDL of the classes mapped to a database and its execution on that database through the SQL.xml
 * script of com.cyderex.commons.db, on an H2 database in the project whose metadata is first read through
 * MetaData.xml.
 */
public class DatabaseUpdaterTest {

	private IProject project;

	@Before
	public void createProject() throws CoreException {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("dbsync");
		project.create(null);
		project.open(null);
	}

	@After
	public void deleteProject() throws CoreException {
		project.delete(true, true, null);
	}

	private static IDatabase database() throws Exception {
		String xml = "<WebProject id='prj' xmlns:db='http://www.cyderex.com/2006/WebML/Database'><DomainModel id='dm'>"
				+ "<db:Database id='db1' name='Shop' type='H2 (in-memory)' url='jdbc:h2:${project_loc}/shop' username='sa'/>"
				+ "<Class id='cls1' name='Customer' duration='persistent' db:database='db1' db:table='CUSTOMER'>"
				+ "<Attribute id='att1' name='oid' type='integer' key='true' db:column='OID'/>"
				+ "<Attribute id='att2' name='name' type='string' db:column='NAME'/></Class></DomainModel></WebProject>";
		IWebProject root = (IWebProject) MFRegistry.getModelFactory("webml").createRootElement(
				MFPlugin.createReader("webml").read(new StringReader(xml)));
		return (IDatabase) root.getElementById("db1");
	}

	/** Runs the statements as the wizard's Finish does, off the UI thread. */
	private Element update(List<SQLStatement> statements, IDatabase db) throws Exception {
		return DatabaseSynchronizerTest.inBackground(() -> {
			try {
				return new DatabaseUpdater(project, statements, db, true).updateDatabase(new NullProgressMonitor());
			} catch (Throwable e) {
				throw new Exception(e);
			}
		});
	}

	@Test
	public void generatedTableIsCreatedOnceAndTheSecondRunNamesTheFailedStatement() throws Throwable {
		IDatabase db = database();
		Element metaData = DatabaseSynchronizerTest.inBackground(() -> MetaDataHelper.retrieveMetaData(project, db, null));
		MetaDataHelper.appendMetaData(project, db, metaData, new NullProgressMonitor());
		SQLGenerator generator = new SQLGenerator(new ModelFactory(db, null, false).createDDLModel());
		generator.generateSQL(new NullProgressMonitor());
		List<SQLStatement> statements = generator.getSQLStatements();
		String script = DBSyncHelper.getSQLScript(statements).toString();
		assertTrue(script, script.toUpperCase().contains("CREATE TABLE \"CUSTOMER\""));

		assertNull(update(statements, db));
		Element error = update(statements, db);
		// the table exists now: the first statement fails, and nothing ran before it to roll back
		assertEquals(error.asXML(), "0", error.valueOf("@statementIndex"));
	}
}
