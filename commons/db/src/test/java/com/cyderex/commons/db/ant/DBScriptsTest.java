/*
 * Each test gets a fresh file-based H2 database with one table ITEM in its own temporary folder,
 * plus a property map that run passes to an Ant project as user properties. run loads the named
 * build script from the working directory, runs its default target and returns the text written to
 * outputPath. Tests that use SQL.xml call script first, so sqlScript is set. count reopens the
 * database to check what the scripts left behind.
 */
package com.cyderex.commons.db.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Test;

/**
 * SQL.xml and MetaData.xml of the database bundle, run as the IDE runs them, on an
 * H2 database.
 */
public class DBScriptsTest {

	private File folder;
	private String url;
	private Map<String, String> properties;

	@Before
	public void createDatabase() throws Exception {
		folder = Files.createTempDirectory("dbscripts").toFile();
		// A file URL keeps the data across the separate connections of setup, the scripts and
		// count.
		url = "jdbc:h2:" + new File(folder, "db").getAbsolutePath();
		try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
			connection.createStatement().execute("CREATE TABLE ITEM (ID INT PRIMARY KEY, NAME VARCHAR(20))");
		}
		// The H2 jar's own location supplies driverDir and driverFiles, so the scripts load the
		// same driver the test uses.
		File driver = new File(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		properties = new HashMap<String, String>();
		properties.put("driverDir", driver.getParent());
		properties.put("driverFiles", driver.getName());
		properties.put("driverClass", "org.h2.Driver");
		properties.put("url", url);
		properties.put("username", "sa");
		properties.put("outputPath", new File(folder, "result.xml").getAbsolutePath());
	}

	private String run(String script) throws Exception {
		Project project = new Project();
		project.init();
		for (Map.Entry<String, String> property : properties.entrySet()) {
			project.setUserProperty(property.getKey(), property.getValue());
		}
		// the scripts load their tasks from the bundle folder, here the compiled classes
		project.setUserProperty("basedir", new File(ExecuteSQLTask.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		// The metadata task is loaded from the same compiled classes.
		project.setUserProperty("metaDataProviderClasspath", project.getUserProperty("basedir"));
		ProjectHelper.configureProject(project, new File(script));
		project.executeTarget(project.getDefaultTarget());
		return new String(Files.readAllBytes(new File(properties.get("outputPath")).toPath()), StandardCharsets.UTF_8);
	}

	private int count() throws Exception {
		try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
			ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM ITEM");
			rs.next();
			return rs.getInt(1);
		}
	}

	private void script(String sql) throws Exception {
		File file = new File(folder, "script.sql");
		Files.write(file.toPath(), sql.getBytes(StandardCharsets.UTF_8));
		properties.put("sqlScript", file.getAbsolutePath());
	}

	@Test
	public void abortInTransactionRollsBackAndNamesTheFailedStatement() throws Exception {
		// Three statements, the first with a semicolon inside quotes and a comment line before it;
		// the duplicate key makes the statement at index 1 fail, and a count of 0 shows the first
		// insert was rolled back.
		script("-- items\nINSERT INTO ITEM VALUES (1, 'a;b');\nINSERT INTO ITEM VALUES (1, 'again');\nINSERT INTO ITEM VALUES (2, 'c');\n");
		properties.put("executeInTransaction", "true");
		properties.put("onError", "abort");
		String result = run("SQL.xml");
		assertTrue(result, result.contains("<DBError statementIndex=\"1\">"));
		assertTrue(result, result.contains("<Statement>INSERT INTO ITEM VALUES (1, 'again')</Statement>"));
		assertEquals(0, count());
	}

	@Test
	public void continueRunsTheOtherStatements() throws Exception {
		// Without a transaction, statements 0 and 2 still run after index 1 fails, leaving 2 rows.
		script("INSERT INTO ITEM VALUES (1, 'a');\nINSERT INTO ITEM VALUES (1, 'again');\nINSERT INTO ITEM VALUES (2, 'c');\n");
		properties.put("onError", "continue");
		String result = run("SQL.xml");
		assertTrue(result, result.contains("<DBError statementIndex=\"1\">"));
		assertEquals(2, count());
	}

	@Test
	public void metaDataListsTablesWithTheirKeys() throws Exception {
		properties.put("schemaRegex", "PUBLIC");
		String result = run("MetaData.xml");
		assertTrue(result, result.contains("<Table schema=\"PUBLIC\" name=\"ITEM\" type=\"TABLE\" refreshed=\"true\">"));
		// sqlTypeId 4 is java.sql.Types.INTEGER.
		assertTrue(result, result.contains("<Column name=\"ID\" type=\"INTEGER\" sqlTypeId=\"4\""));
		assertTrue(result, result.contains("primaryKey=\"true\""));
	}

	@Test
	public void metaDataGivesATableWithAnUnderscoreOnlyItsOwnColumns() throws Exception {
		try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
			// In a JDBC name pattern A_B also matches AXB, so this checks that AXB's OTHER column
			// stays out of A_B's Table element.
			connection.createStatement().execute("CREATE TABLE A_B (ID INT)");
			connection.createStatement().execute("CREATE TABLE AXB (OTHER INT)");
		}
		properties.put("schemaRegex", "PUBLIC");
		String result = run("MetaData.xml");
		String table = result.substring(result.indexOf("name=\"A_B\""));
		assertTrue(result, !table.substring(0, table.indexOf("</Table>")).contains("OTHER"));
	}

	@Test
	public void refusedLoginGivesTheErrorAsTheTextOfDBError() throws Exception {
		// A wrong password makes the connection fail, so the whole output is the DBError document.
		properties.put("password", "wrong");
		String result = run("MetaData.xml");
		// the readers of MetaData.xml (AppendDatabaseMetaDataJob, DatabasesHandler) take DBError's own text
		assertTrue(result, result.contains("<DBError>Wrong user name or password"));
	}
}
