/*
 * Runs one SQL script through an Ant build and turns any failure into a CoreException. configure
 * must run before doRun, because doRun uses the file path, database id, transaction flag and
 * separator that configure stores. doRun finds the database element and its DB type, and starts a
 * trace socket server. It then passes connection and script settings to an Ant project as user
 * properties, runs the default target, and reads the result XML to decide success. The trace
 * server is stopped on every exit path.
 */
package com.cyderex.ide.deploy.core.jobs;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.ui.classpath.AntClassPathBuilder;
import com.cyderex.commons.net.EventSocketServer;
import com.cyderex.ide.deploy.core.DeployContext;
import com.cyderex.ide.deploy.core.DeployCore;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.model.IDatabase;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Runs a SQL script against a project database by executing the SQL.xml Ant build from the
 * com.cyderex.commons.db bundle. Success or failure is read back from the XML result file that
 * the build writes.
 */
public class ExecuteSQLJob extends AbstractDeploymentJob {
	private String filePath;
	private String databaseId;
	private boolean enableTransaction;
	private String statementSeparator;

	public ExecuteSQLJob(DeployContext deployContext) {
		super(DeploymentTaskType.EXECUTE_SQL, deployContext);
	}

	@Override
	protected void configure(Map<String, String> properties) throws CoreException {
		filePath = properties.get("file");
		databaseId = properties.get("database");
		// Only the exact string "true" turns transactions on. A missing or different value leaves
		// it false, which later selects onError=continue.
		enableTransaction = "true".equals(properties.get("enableTransaction"));
		statementSeparator = properties.get("separator");
	}

	@Override
	protected String getStartName() {
		return "Executing SQL script " + filePath;
	}

	@Override
	protected String getCompletionName(boolean succeded) {
		return "SQL script execution " + (succeded ? "done" : "error");
	}

	@Override
	protected void doRun(IProgressMonitor monitor, int socketPort)
			throws CoreException {
		EventSocketServer traceServer = null;
		try {
			// The task is sized at three units. One is reported here and one after the build, and
			// done in the outer finally closes the task.
			monitor.beginTask("Execute SQL", 3);
			monitor.worked(1);
			DeployContext deployContext = getDeployContext();
			IProject project = deployContext.getProject();
			IDatabase database = (IDatabase) deployContext.getRootElement()
					.getElementById(this.databaseId);
			// The database's type attribute picks the DB type, which supplies the driver class,
			// the driver file names and the auto-commit rule.
			IDBType dbType = DBPlugin.getDefault().getDBConfig()
					.getDBTypeByName(database.valueOf("@type"));
			File resultFile = new File(
					deployContext.getProject().getLocation().toFile(),
					".Temp~/SQL.xml");
			// A stale result must be removed first. After a failed build, whether this file exists
			// decides if the captured BuildException or the file's content is reported.
			if (resultFile.exists()) {
				try {
					resultFile.delete();
				} catch (Exception e) {
				}
			}
			// Build events go to this server on the port passed below as eventSocketPort.
			traceServer = new LoggerEventSocketServer(
					deployContext);
			traceServer.start();
			// The ${project_loc} token in the configured URL is replaced by the project's absolute
			// path. For example, a URL ending in ${project_loc}/data becomes /ws/proj/data for a
			// project located at /ws/proj.
			String dbUrl = database.valueOf("@url").replace(
					"${project_loc}",
					project.getLocation().toFile()
							.getAbsolutePath());
			String dbUserName = database.valueOf("@username");
			String dbPassword = database.valueOf("@password");
			String dbCryptedPassword = database
					.valueOf("@cryptedPassword");
			Map<String, String> properties = new HashMap<String, String>();
			File resultXMLPath = new File(project.getLocation().toFile(),
					".Temp~/SQL.xml");
			// Creates .Temp~ when it is missing, so the build can write its result file there.
			if (!resultXMLPath.getParentFile().exists()) {
				resultXMLPath.getParentFile().mkdirs();
			}
			properties.put("eventSocketPort",
					Integer.toString(traceServer.getPort()));
			properties.put("eclipse.home", Platform.getInstallLocation().getURL()
					.getFile());
			properties.put("cyderex.classpath.file",
					AntClassPathBuilder.createClassPath(project));
			properties.put("driverDir", DBPlugin.getDefault().getDriverLocationPath());
			// An empty driver file list falls back to dummy.jar, so the property always holds a
			// name.
			properties.put("driverFiles",
					Strings2.defaultIfEmpty(
							dbType.getDriverFileNames(), "dummy.jar"));
			properties.put("driverClass", dbType.getDriverClass());
			properties.put("url", dbUrl);
			properties.put("username", dbUserName);
			// The password handed to the build comes from PasswordHelper.decrypt applied to both
			// the plain and the crypted attributes.
			properties.put("password",
					PasswordHelper.decrypt(dbPassword, dbCryptedPassword));
			properties.put("sqlScript", filePath);
			properties.put("encoding", "");
			properties.put("autoCommit",
					Boolean.toString(dbType.forceAutoCommitOnSQLScripts()));
			properties.put("statementSeparator", statementSeparator);
			// With transactions on, the script aborts at the first error. Otherwise the remaining
			// statements still run.
			properties.put("onError", enableTransaction ? "abort" : "continue");
			properties.put("executeInTransaction",
					Boolean.toString(enableTransaction));
			properties.put("outputPath", resultXMLPath.getAbsolutePath());
			// Derby's home directory is forwarded only when this JVM has it set.
			if (System.getProperty("derby.system.home") != null) {
				properties.put("derby.system.home",
						System.getProperty("derby.system.home"));
			}

			Bundle bundle = Platform.getBundle("com.cyderex.commons.db");
			// FileLocator.toFileURL gives a file: URL for the bundle entry, extracting it to disk
			// when needed, so Ant can parse it as a plain file.
			URL antFileToExecuteURL = FileLocator.toFileURL(bundle
					.getEntry("SQL.xml"));
			File antFileToExecute = new File(antFileToExecuteURL.getFile());
			Project antProject = new Project();
			antProject.init();
			org.apache.tools.ant.ProjectHelper helper = ProjectHelper
					.getProjectHelper();
			// User properties are set before parsing. Ant user properties cannot be overridden by
			// property definitions inside SQL.xml.
			for (Map.Entry<String, String> prop : properties.entrySet()) {
				antProject.setUserProperty(prop.getKey(), prop.getValue());
			}
			// Registering the helper and setting ant.file before parse follows Ant's own launch
			// sequence, so the build file can resolve its own location.
			antProject.addReference("ant.projectHelper", helper);
			antProject.setUserProperty("ant.file",
					antFileToExecute.getAbsolutePath());
			helper.parse(antProject, antFileToExecute);
			BuildException buildException = null;
			// A BuildException is captured rather than rethrown, so listeners always receive
			// buildFinished. The outcome is then judged from the result file, or from the
			// captured exception when no result file was written.
			try {
				antProject.fireBuildStarted();
				antProject.executeTarget(antProject.getDefaultTarget());
			} catch (BuildException e) {
				buildException = e;
			} finally {
				antProject.fireBuildFinished(buildException);
				traceServer.stopServerSocket();
				// Nulling the field keeps the outer finally from stopping the server a second
				// time.
				traceServer = null;
			}
			monitor.worked(1);
			// A failed build with no result file is rethrown and then wrapped by the catch below.
			// When a result file exists, its content decides the outcome instead.
			if (buildException != null && !resultFile.exists()) {
				throw buildException;
			}
			Document executionResult = new SAXReader().read(resultFile);
			Element errorElement = executionResult.getRootElement();
			// A DBError root means the script failed, and its ErrorMessage and StackTrace become
			// the exception text. Any other root is treated as success.
			if (errorElement.getName().equals("DBError")) {
				String errorMessage = errorElement.valueOf("ErrorMessage");
				String stackTrace = errorElement.valueOf("StackTrace");
				throw new Exception(errorMessage + "\n" + stackTrace);
			}

		} catch (Exception e) {
			// Every failure, including a rethrown BuildException or an unreadable result file, is
			// reported as one CoreException naming the script.
			throw new CoreException(Statuses.getErrorStatus(e,
					"An error occurred executing the SQL file '" + filePath
							+ "'", DeployCore.getDefault().getBundle()));
		} finally {
			if (traceServer != null) {
				traceServer.stopServerSocket();
			}
			monitor.done();
		}
	}
}
