/*
 * Runs a list of model SQL statements against one database and returns the outcome as a dom4j
 * element. The constructor resolves connection settings from the database's attributes.
 * updateDatabase writes the script and starts a ServerSocketThread, which turns progress messages
 * from the running script into monitor updates. It then calls executeSQL, which runs the Ant
 * script's default target in this thread with every setting passed as a user property. If the XML
 * result has a DBError root and the run was transactional, performRollback runs a compensating
 * script and mergeDBErrors folds its errors into the first result.
 */
package com.cyderex.ide.ui.dbsync;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.ui.classpath.AntClassPathBuilder;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.dbsync.thread.ServerSocketThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Runs a list of SQL statements against one model database by writing them to a script and running
 * it through the Ant script SQL.xml from the com.cyderex.commons.db bundle. Each run leaves a
 * script and an XML result under the project's .Temp~ folder.
 */
public class DatabaseUpdater {
   /**
    * Script file reused by every call to updateDatabase; the constructor deletes any stale copy,
    * and each run overwrites it.
    */
   private File sqlFile;
   private String url;
   private String username;
   private String password;
   private IDBType dbType;
   private boolean executeInTransaction;
   private IProject project;
   private List<SQLStatement> sqlList;
   /**
    * Label prefix read by the anonymous listener in updateDatabase on the socket thread, so
    * changing it relabels every progress message that arrives afterwards.
    */
   private String mainTask = "";

   public DatabaseUpdater(IProject project, List<SQLStatement> sqlList, IDatabase db, boolean executeInTransaction) {
      this.sqlList = sqlList;
      this.project = project;
      this.sqlFile = new File(project.getLocation().toFile(), ".Temp~/UpdateSQL.sql");
      if (this.sqlFile.exists()) {
         this.sqlFile.delete();
      }

      // Substitutes the project's absolute path for ${project_loc}; for example, a url of
      // jdbc:x:${project_loc}/data with the project at /ws/app becomes jdbc:x:/ws/app/data.
      this.url = StringUtils.replace(db.valueOf("@url"), "${project_loc}", project.getLocation().toFile().getAbsolutePath());
      this.username = db.valueOf("@username");
      this.password = PasswordHelper.decrypt(db.valueOf("@password"), db.valueOf("@cryptedPassword"));
      // Looks up driver settings by the database's @type name; executeSQL reads the driver class,
      // the driver files and the auto-commit rule from this object.
      this.dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(db.valueOf("@type"));
      this.executeInTransaction = executeInTransaction;
   }

   /**
    * Returns the DBError root of the result file, with rollback errors merged in when a rollback
    * ran, or null when the result has any other root. Throws IOException when the script wrote no
    * result file.
    */
   public Element updateDatabase(final IProgressMonitor monitor) throws Throwable {
      StringBuffer sqlBuffer = DBSyncHelper.getSQLScript(this.sqlList);
      FileOutputStream out = null;

      try {
         out = new FileOutputStream(this.sqlFile);
         IOUtils.write(sqlBuffer.toString(), out);
      } finally {
         IOUtils.closeQuietly(out);
      }

      ServerSocketThread serverSocketThread = null;
      try {
         serverSocketThread = new ServerSocketThread() {
            @Override
            public void incomingMessage(String message) {
               // Messages starting with _$$ are skipped. Each other message advances the monitor
               // by one unit, matching the one unit per statement given to beginTask.
               if (message != null && !message.startsWith("_$$")) {
                  monitor.subTask(new StringBuilder(String.valueOf(DatabaseUpdater.this.mainTask)).append(" - ").append(message).toString());
                  monitor.worked(1);
               }

            }
         };
         // The listener must be running before executeSQL so that its port can be passed to the
         // script as eventSocketPort.
         serverSocketThread.start();
         File outputFile = new File(this.project.getLocation().toFile(), ".Temp~/UpdateSQL.xml");
         monitor.beginTask("", this.sqlList.size() * 1);
         this.mainTask = "Updating Database";
         monitor.subTask(this.mainTask);
         this.executeSQL(this.sqlFile, outputFile, serverSocketThread.getPort());
         SAXReader saxReader = new SAXReader();
         if (!outputFile.exists()) {
            throw new IOException(new StringBuilder("Update result file not found: ").append(outputFile.getCanonicalPath()).toString());
         }

         Document outputDoc = saxReader.read(outputFile);
         Element rootElem = outputDoc.getRootElement();
         if (rootElem != null && rootElem.getName().equals("DBError")) {
            int failedStatementIndex = NumberUtils.toInt(rootElem.valueOf("@statementIndex"), -1);
            // Rollback runs only in transactional mode and only for an index above zero. A missing
            // or unparsable @statementIndex becomes -1 and skips rollback, as does an index of 0.
            if (this.executeInTransaction && failedStatementIndex > 0) {
               this.mainTask = "Rolling Back Database Changes";
               Element rollbackElement = this.performRollback(failedStatementIndex, serverSocketThread.getPort());
               if (rollbackElement != null) {
                  this.mergeDBErrors(rootElem, rollbackElement);
               }
            }

            return rootElem;
         }
      } finally {
         // The socket is stopped on every exit, including when the Ant run or the XML parse
         // throws.
         if (serverSocketThread != null) {
            serverSocketThread.stopServerSocket();
         }

      }

      return null;
   }

   /**
    * Leaves rootElem holding its errors inside Failure children. A bare error body in either
    * element is wrapped in a new Failure, while Failure elements from the rollback result are
    * moved over unchanged.
    */
   private void mergeDBErrors(Element rootElem, Element rollbackElement) {
      Node failureNode = rootElem.selectSingleNode("Failure");
      List children;
      Iterator iter;
      Element child;
      Element failure;
      if (failureNode == null) {
         // The child list is taken before the new Failure is added, so the new element is never
         // moved into itself.
         children = rootElem.selectNodes("*");
         failure = rootElem.addElement("Failure");
         iter = children.iterator();

         while(iter.hasNext()) {
            child = (Element)iter.next();
            child.detach();
            failure.add(child);
         }
      }

      failureNode = rollbackElement.selectSingleNode("Failure");
      if (failureNode == null) {
         children = rollbackElement.selectNodes("*");
         failure = rootElem.addElement("Failure");
         iter = children.iterator();

         while(iter.hasNext()) {
            child = (Element)iter.next();
            child.detach();
            failure.add(child);
         }
      } else {
         children = rollbackElement.selectNodes("Failure");
         iter = children.iterator();

         while(iter.hasNext()) {
            child = (Element)iter.next();
            child.detach();
            rootElem.add(child);
         }
      }

   }

   /**
    * Builds the rollback script from the statement list and the failed index, runs it on the same
    * progress port, and returns its DBError root, or null when the rollback reported no error.
    */
   private Element performRollback(int statementIndex, int port) throws Throwable {
      File outputFile = new File(this.project.getLocation().toFile(), ".Temp~/RollbackSQL.xml");
      File sqlFile = new File(this.project.getLocation().toFile(), ".Temp~/RollbackSQL.sql");
      if (sqlFile.exists()) {
         sqlFile.delete();
      }

      StringBuffer rollbackSQLScript = DBSyncHelper.getRollbackSQLScript(this.sqlList, statementIndex);
      FileUtils.writeStringToFile(sqlFile, rollbackSQLScript.toString());
      this.executeSQL(sqlFile, outputFile, port);
      SAXReader saxReader = new SAXReader();
      if (!outputFile.exists()) {
         throw new IOException(new StringBuilder("Update result file not found: ").append(outputFile.getCanonicalPath()).toString());
      } else {
         Document outputDoc = saxReader.read(outputFile);
         Element rootElem = outputDoc.getRootElement();
         return rootElem != null && rootElem.getName().equals("DBError") ? rootElem : null;
      }
   }

   /**
    * Runs SQL.xml from the com.cyderex.commons.db bundle synchronously in this thread, so the
    * result file exists, if it exists at all, by the time this returns.
    */
   private void executeSQL(File sqlFile, File outputFile, int port) throws Throwable {
      Map<String, String> properties = new HashMap<String, String>();
      // Deleting the old result first means the caller's existence check sees only this run's
      // output.
      if (outputFile.exists()) {
         outputFile.delete();
      }

      properties.put("outputPath", outputFile.getAbsolutePath());
      properties.put("eclipse.home", Platform.getInstallLocation().getURL().getFile());
      properties.put("cyderex.classpath.file", AntClassPathBuilder.createClassPath(this.project));
      properties.put("driverDir", DBPlugin.getDefault().getDriverLocationPath());
      // When the database type lists no driver files, dummy.jar is passed instead of an empty
      // value.
      properties.put("driverFiles", StringUtils.defaultIfEmpty(this.dbType.getDriverFileNames(), "dummy.jar"));
      properties.put("driverClass", this.dbType.getDriverClass());
      properties.put("eventSocketPort", Integer.toString(port));
      properties.put("url", this.url);
      properties.put("username", this.username);
      properties.put("password", this.password);
      properties.put("sqlScript", sqlFile.getAbsolutePath());
      properties.put("statementSeparator", ";");
      properties.put("autoCommit", Boolean.toString(this.dbType.forceAutoCommitOnSQLScripts()));
      properties.put("executeInTransaction", Boolean.toString(this.executeInTransaction));
      // In transactional mode the script stops at the first failing statement, which gives
      // performRollback a failed index. Otherwise it continues past failures.
      properties.put("onError", this.executeInTransaction ? "stop" : "continue");
      Bundle commonsDBBundle = Platform.getBundle("com.cyderex.commons.db");
      // toFileURL yields a file: URL for the bundle entry so it can be opened as a plain File.
      URL antScriptURL = FileLocator.toFileURL(commonsDBBundle.getEntry("SQL.xml"));
      File antScriptFile = new File(antScriptURL.getFile());
      Project antProject = new Project();
      antProject.init();
      ProjectHelper helper = ProjectHelper.getProjectHelper();
      Iterator<Map.Entry<String, String>> iter = properties.entrySet().iterator();

      // Values are set as user properties before parsing, and Ant does not let the script's own
      // property definitions override user properties.
      while(iter.hasNext()) {
         Map.Entry<String, String> prop = iter.next();
         antProject.setUserProperty(prop.getKey(), prop.getValue());
      }

      antProject.addReference("ant.projectHelper", helper);
      antProject.setUserProperty("ant.file", antScriptFile.getAbsolutePath());
      helper.parse(antProject, antScriptFile);
      antProject.executeTarget(antProject.getDefaultTarget());
   }
}
