/*
 * Runs as a background Eclipse job that opens a console session and then starts an event socket
 * server whose four callbacks forward messages to that console at debug, error, info or warn
 * priority. It then builds the Ant user properties from the database model, the driver
 * configuration and the job's settings, and runs the script's default target. The first
 * constructor starts with empty script and encoding lists, the ";" separator and no transaction;
 * the second takes all of these from the caller. On any failure an exception dialog is queued on
 * the UI thread and the job returns CANCEL_STATUS; the socket server is stopped whether or not the
 * run succeeds.
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.ui.classpath.AntClassPathBuilder;
import com.cyderex.commons.mf.ui.console.EclipseConsole;
import com.cyderex.commons.mf.ui.console.EclipseConsoleBuilder;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.net.EventSocketServer;
import com.cyderex.ide.model.IDatabase;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Runs the SQL.xml Ant script from the com.cyderex.commons.db bundle against the database of db,
 * and streams the script's messages to an Eclipse console through an event socket.
 */
public class ExecuteSQLJob extends Job {
	/**
	 * Separator given to the script when a caller does not choose one; the first constructor
	 * always uses it.
	 */
	public static final String DEFAULT_STATEMENT_SEPARATOR = ";";
	
	protected IProject project;
	protected IDatabase db;
	protected IDBType dbType;
	/**
	 * Script paths are joined with commas into the single sqlScript property.
	 */
	protected List<String> sqlFilePaths;
	/**
	 * Encodings are joined with commas into the single encoding property.
	 */
	protected List<String> encodings;
	/**
	 * Chooses both the executeInTransaction property and onError: true gives "abort", false gives
	 * "continue".
	 */
	protected boolean executeInTransaction;
	protected String statementSeparator;

	public ExecuteSQLJob(String taskName, IDatabase db) {
        super(taskName);
        this.db = db;
        // The project is the one that holds the file of db's root element, so it is fixed at
        // construction.
        this.project = MFPlugin.getDefault().getFile(db.getRootElement()).getProject();
        sqlFilePaths = new ArrayList<String>();
        encodings = new ArrayList<String>();
        statementSeparator = DEFAULT_STATEMENT_SEPARATOR;
        executeInTransaction = false;
        // The database type is looked up by the model's @type attribute; it supplies the driver
        // class, the driver file names and the auto-commit setting.
        dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(db.valueOf("@type"));
    }
	
	public ExecuteSQLJob(IProject project, IDatabase db, List<String> sqlFilePaths, List<String> encodings, 
				String statementSeparator, boolean executeInTransaction) {
        super("Executing SQL script");
        this.db = db;
        this.project = project;
        this.sqlFilePaths = sqlFilePaths;
        this.encodings = encodings;
        this.statementSeparator = statementSeparator;
        this.executeInTransaction = executeInTransaction;
        dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(db.valueOf("@type"));
    }

    protected IStatus run(IProgressMonitor monitor) {
        // The console session must exist before the socket server, because the anonymous callbacks
        // below capture it.
        final EclipseConsole console = EclipseConsoleBuilder.DEFAULT_INSTANCE.beginSession();
        EventSocketServer socketServer = new EventSocketServer() {
            public void debugMessage(String message) {
                console.printMessage(message, EclipseConsole.Priority.DEBUG);
            }

            public void errorMessage(String message) {
                console.printMessage(message, EclipseConsole.Priority.ERROR);
            }

            public void infoMessage(String message) {
                console.printMessage(message, EclipseConsole.Priority.INFO);
            }

            public void warningMessage(String message) {
                console.printMessage(message, EclipseConsole.Priority.WARN);
            }
        };
        try {
            // The server is started before the properties are built, because its port is passed to
            // the script as eventSocketPort.
            socketServer.start();
            executeSQLScripts(socketServer);
        } catch (final Throwable e) {
        	// The job does not run on the UI thread, so the dialog is queued with asyncExec and
        	// the job returns without waiting for it to close.
        	Display asyncDisplay = PlatformUI.getWorkbench().getDisplay();
					asyncDisplay.asyncExec(new Runnable() {
					public void run() {
							ExceptionDialog.openException(Workbenches.getActiveShell(), "SQL script file error", "An error occurred executing SQL.", e);
					}
				});
            return Status.CANCEL_STATUS;
        } finally {
        	// Runs after both success and failure, so the socket is released and the monitor is
        	// marked done.
        	socketServer.stopServerSocket();
            monitor.done();
        }
        return Status.OK_STATUS;
    }

    private void executeSQLScripts(EventSocketServer socketServer) throws Throwable {
        String url = getNormalizedURL(db);
        String username = db.valueOf("@username");
        String password = db.valueOf("@password");
        String decryptPassword = db.valueOf("@cryptedPassword");
        Map<String, String> properties = new HashMap<String, String>();
        // The script's output goes to SQL.xml under the hidden .Temp~ folder in the project
        // location; that folder is created on first use.
        File outputFile = new File(project.getLocation().toFile(), ".Temp~/SQL.xml");
        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }
        properties.put("eventSocketPort", Integer.toString(socketServer.getPort()));
        properties.put("eclipse.home", Platform.getInstallLocation().getURL().getFile());
        properties.put("cyderex.classpath.file", AntClassPathBuilder.createClassPath(project));
        properties.put("driverDir", DBPlugin.getDefault().getDriverLocationPath());
        // If the type lists no driver files (null or empty), "dummy.jar" is passed so the property
        // always has a value.
        properties.put("driverFiles", StringUtils.defaultIfEmpty(dbType.getDriverFileNames(), "dummy.jar"));
        properties.put("driverClass", dbType.getDriverClass());
        properties.put("url", url);
        properties.put("username", username);
        // The stored @password is decrypted with the @cryptedPassword attribute before it is
        // handed to the script.
        properties.put("password", PasswordHelper.decrypt(password, decryptPassword));
        properties.put("sqlScript", StringUtils.join(sqlFilePaths, ","));
        properties.put("encoding", StringUtils.join(encodings, ","));
        properties.put("autoCommit", Boolean.toString(dbType.forceAutoCommitOnSQLScripts()));
        properties.put("statementSeparator", statementSeparator);
        properties.put("onError", executeInTransaction?"abort":"continue");
        properties.put("executeInTransaction", Boolean.toString(executeInTransaction));
        
        properties.put("outputPath", outputFile.getAbsolutePath());
        properties.put("derby.system.home", System.getProperty("derby.system.home"));
        
        Bundle commonsDBBundle = Platform.getBundle("com.cyderex.commons.db");
        // toFileURL gives a file-system URL even when the bundle entry sits inside a jar, which
        // the File built below needs.
        URL antScriptURL = FileLocator.toFileURL(commonsDBBundle.getEntry("SQL.xml"));
        
        File antScriptFile = new File(antScriptURL.getFile());
        Project antProject = new Project();
        antProject.init();
        ProjectHelper helper = ProjectHelper.getProjectHelper();

        // Ant user properties take precedence over properties that the build file sets itself, so
        // these values cannot be overridden by SQL.xml.
        for (Map.Entry<String, String> prop : properties.entrySet()) {
            antProject.setUserProperty(prop.getKey(), prop.getValue());
        }

        // The helper is registered under the reference name Ant looks up, and ant.file gives the
        // script its own path; both are set before parsing.
        antProject.addReference("ant.projectHelper", helper);
        antProject.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
        helper.parse(antProject, antScriptFile);
        Exception exc = null;
        try {
            antProject.fireBuildStarted();
            // Only the script's default target is run.
            antProject.executeTarget(antProject.getDefaultTarget());
        } catch (BuildException be) {
            // build failures are reported to the listeners, then rethrown
            exc = be;
            throw be;
        } finally {
            antProject.fireBuildFinished(exc);
        }
    }

	protected String getNormalizedURL(IDatabase db) {
        return StringUtils.replace(db.valueOf("@url"), "${project_loc}", project.getLocation().toFile().getAbsolutePath());
    }
}
