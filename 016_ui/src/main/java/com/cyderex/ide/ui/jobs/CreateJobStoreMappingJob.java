/*
 * Builds an SQL script that creates the Quartz job-store tables for a database and then runs it
 * through the ExecuteSQLJob superclass. The script is made of DROP TABLE statements for any
 * matching tables already in the metadata, followed by a bundled DDL template whose schema and
 * table-prefix placeholders are filled in. The job schema comes from the web project, then from
 * the database, and if both are blank the user is asked to choose one. The script is written to a
 * temporary file, whose path is queued for execution, and a timestamped copy is saved in the
 * project's DBScripts folder.
 */
package com.cyderex.ide.ui.jobs;

import com.cyderex.commons.db.DBConstants;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.model.ITable;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.dialogs.SchemaSelectionDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class CreateJobStoreMappingJob extends ExecuteSQLJob {

    private static final String MAIN_TASK = "Creating Job Store Mapping";
    
    public CreateJobStoreMappingJob(IDatabase db) {
        super(MAIN_TASK, db);
    }

    /**
     * Returns CANCEL_STATUS when the metadata is missing, the user declines, or a file cannot be
     * written; only when every step succeeds is the temporary file added to the queue and
     * super.run called.
     */
    protected IStatus run(IProgressMonitor monitor) {
        // The DB type is looked up by the database's type attribute; it supplies the name of the
        // Quartz script file inside the bundle.
        IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(db.valueOf("@type"));
        try {
            monitor.beginTask("Preparing the Job Store Mapping SQL script", 100);
            IDBMetaData metaData = db.getDBMetaData();
            if (metaData == null)
                return Status.CANCEL_STATUS;
            IWebProject webProject = db.getWebProject();
            // The project's db:jobSchema attribute wins, and the database's own schema attribute
            // is used when the project value is empty.
            String jobSchema = StringUtils.defaultIfEmpty(webProject.valueOf("@db:jobSchema"), db.valueOf("@schema"));
            if (StringUtils.isBlank(jobSchema)) {
                // After a choice is made, the value is read again from the project attribute, so
                // only a schema stored there by selectJobSchema is picked up.
                if (!selectJobSchema(db))
                    return Status.CANCEL_STATUS;
                jobSchema = webProject.valueOf("@db:jobSchema");
            }
            monitor.worked(20);

            // Defaults to "QRTZ_" when the project sets no prefix.
            String tablePrefix = StringUtils.defaultIfEmpty(webProject.valueOf("@db:jobTablePrefix"), "QRTZ_");

            List<String> tablesFound = new ArrayList<String>();
            Map<String, Object> pars = new HashMap<String, Object>();
            pars.put("schema", jobSchema);
            Map<String, String> allTables = new HashMap<String, String>();
            // Keys are upper-cased qualified names while the values keep the metadata's own
            // spelling, so "app.qrtz_x" and "APP.QRTZ_X" match, and the DROP statements use the
            // name as the metadata stores it.
            List<ITable> tables = metaData.selectElements("temp:Table[string(@schema) = $schema]", pars);
            for (ITable table : tables) {
                String qName = getQName(table.valueOf("@schema"), table.valueOf("@name"));
                allTables.put(qName.toUpperCase(), qName);
            }

            // Each expected table name is built as schema.prefix+name and upper-cased in the same
            // way as the map keys, so only tables in the chosen schema with the current prefix
            // count as already present.
            for (int i = 0; i < DBConstants.DEFAULT_JOB_TABLES.length; i++) {
                String tableName = getQName(jobSchema, tablePrefix + DBConstants.DEFAULT_JOB_TABLES[i]).toUpperCase();
                if (allTables.containsKey(tableName))
                    tablesFound.add(allTables.get(tableName));
            }

            // The dialog must run on the display thread, so the answer is passed back through a
            // one-element array set inside syncExec.
            if (!tablesFound.isEmpty()) {
                final boolean[] goOn = new boolean[1];
                PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

                    public void run() {
                        goOn[0] = MessageDialog.openConfirm(Workbenches
                            .getActiveShell(), "Confirm Replace",
                            "The Job Store Mapping is already present into the database, replace it?");
                    }
                });
                if (!goOn[0])
                    return Status.CANCEL_STATUS;
            }

            monitor.worked(30);

            final IProject wsProject = MFPlugin.getDefault().getFile(db.getRootElement()).getProject();
            // The temporary script lives under the project's .Temp~ folder; any earlier copy is
            // removed first.
            File sqlFile = new File(wsProject.getLocation().toFile(), ".Temp~/JobStoreMapping.sql");
            if (sqlFile.exists())
                sqlFile.delete();

            Bundle bundle = Platform.getBundle("com.cyderex.commons.db");
            // getEntry returns null when the file named for this DB type is not in the bundle,
            // which is reported through the catch below.
            URL url = bundle.getEntry("Quartz/" + dbType.getQuartzSQLFileName());
            StringBuilder sqlScript = new StringBuilder();
            // The DROP statements come before the DDL, so existing job tables are removed before
            // they are created again.
            for (String table : tablesFound)
                sqlScript.append("DROP TABLE ").append(table).append(";\n");
            try {
                InputStream inStream = null;
                String ddlScript = "";
                if (url == null) {
                    throw new Exception("Missing Job Store Mapping SQL script file [" + bundle + "]");
                }
                try {
                    inStream = url.openStream();
                    ddlScript = IOUtils.toString(inStream);
                }finally {
                    IOUtils.closeQuietly(inStream);
                }
                monitor.worked(20);

                // Fills the template: ${SCHEMA} becomes the schema, ${TABLE_PREFIX} the bare
                // prefix, and ${QTABLE_PREFIX} the qualified prefix, such as "APP.QRTZ_", or just
                // "QRTZ_" when the schema is blank.
                ddlScript = StringUtils.replace(ddlScript, "${SCHEMA}", jobSchema);
                ddlScript = StringUtils.replace(ddlScript, "${TABLE_PREFIX}", tablePrefix);
                ddlScript = StringUtils.replace(ddlScript, "${QTABLE_PREFIX}", getQName(jobSchema, tablePrefix));
                sqlScript.append(ddlScript);
                FileUtils.writeStringToFile(sqlFile, sqlScript.toString());
            } catch (final Throwable e) {
                final String msg = "Unable to create the temporary SQL file: " + sqlFile;
                PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

                    public void run() {
                        ExceptionDialog.openException(Workbenches.getActiveShell(), "Error Occurred", msg, e);
                    }
                });
                Logs.logError(e, msg, DBPlugin.getDefault().getBundle());
                return Status.CANCEL_STATUS;
            }
            monitor.worked(10);

            IPath relativePath = null;
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyMMdd_HHmmss");

                // The name has a two-digit year, month, day, an underscore, then hour, minute and
                // second, so each run writes a new file in DBScripts.
                String targetFile = "JobStoreMapping_" + df.format(new Date()) + ".sql";
                IFolder dbScripts = project.getFolder("DBScripts");
                if (!dbScripts.exists())
                    dbScripts.create(true, true, new SubProgressMonitor(monitor, 5));
                else
                    monitor.worked(20);
                relativePath = new Path(targetFile);

                IFile workspaceFile = dbScripts.getFile(relativePath);
                workspaceFile.create(IOUtils.toInputStream(sqlScript.toString()), true, new SubProgressMonitor(monitor,
                    15));
            } catch (final Exception e) {
                PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

                    public void run() {
                        ExceptionDialog.openException(Workbenches.getActiveShell(),
                            "Error Occurred",
                            "Unable to create the SQL script file into the DBScripts project folder", e);
                    }
                });
                Logs.logError(e, "Unable to create the SQL script file into the DBScripts project folder",
                    DBPlugin.getDefault().getBundle());
                return Status.CANCEL_STATUS;
            }
            monitor.worked(20);
            // The absolute path of the temporary file, not the DBScripts copy, is the script
            // handed to the superclass for execution.
            sqlFilePaths.add(sqlFile.getAbsolutePath());
        } finally {
            monitor.done();
        }
        // Runs after the finally block has already called done on the monitor passed in.
        return super.run(monitor);
    }

    /**
     * Returns false only when the user cancels the dialog; when the model has no schemas no dialog
     * opens and true is returned with nothing stored.
     */
    private static boolean selectJobSchema(final IDatabase db) {
        final IWebProject webProject = db.getWebProject();
        final Display display = PlatformUI.getWorkbench().getDisplay();
        final boolean[] goOn = { true };
        display.syncExec(new Runnable() {

            public void run() {
                List<ISchema> schemas = DomainModelHelper.getSchemas(db);
                if (!schemas.isEmpty()) {
                    SchemaSelectionDialog schemaDialog = new SchemaSelectionDialog(display.getActiveShell(), schemas,
                        false);
                    schemaDialog.setTitle("Job Schema Not Defined");
                    schemaDialog.setDescription("Choose the database schema:");
                    int result = schemaDialog.open();
                    // Any result other than CANCEL with a chosen schema stores its name in the
                    // project's db:jobSchema through the editor's command stack.
                    if (result != Window.CANCEL) {
                        ISchema schema = (ISchema) schemaDialog.getFirstResult();
                        if (schema != null) {
                            SetAttributeCommand cmd = new SetAttributeCommand(webProject, "db:jobSchema",
                                schema.valueOf("@name"), db.getModelId(), null);
                            MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(db);
                            // Without an edit domain for this database the command is not run, so
                            // the attribute stays unset and the caller reads a blank schema.
                            if (editDomain != null) {
                                editDomain.getCommandStack().execute(cmd);
                            }
                        }
                    } else {
                        goOn[0] = false;
                    }
                }
            }

        });
        return goOn[0];
    }

    /**
     * Joins the two with a dot when the prefix is not blank, for example "APP" and "QRTZ_" give
     * "APP.QRTZ_"; a blank prefix returns the name unchanged.
     */
    private static String getQName(String prefix, String name) {
        if (!StringUtils.isBlank(prefix))
            return prefix + "." + name;
        return name;
    }

}
