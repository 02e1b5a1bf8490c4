/*
 * Static helpers that read a database's live metadata into dom4j and hand metadata back to the job
 * classes. retrieveMetaData runs a RefreshDatabaseJob synchronously, which writes
 * <id>.metadata.xml under the project's .Temp~ folder, then parses that file and returns its root.
 */
package com.cyderex.ide.ui.dbsync;

import com.cyderex.commons.db.config.IDBType;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.jobs.AppendDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.FixDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.RefreshDatabaseJob;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class MetaDataHelper {
   private MetaDataHelper() {
   }

   public static Element retrieveMetaData(IProject project, IDatabase db, IProgressMonitor monitor) throws Exception {
      // For a database whose @id is db1, the file is db1.metadata.xml, read back from
      // .Temp~/db1.metadata.xml.
      String fileName = new StringBuilder(String.valueOf(db.valueOf("@id"))).append(".metadata.xml").toString();
      IDBType dbType = DBSyncHelper.getDatabaseType(db);
      RefreshDatabaseJob refreshDatabaseJob = new RefreshDatabaseJob(project, db, dbType, null);
      refreshDatabaseJob.setIncludeForeignKeys(true);
      refreshDatabaseJob.setReadSQLDefinitions(true);
      refreshDatabaseJob.setOutputFileName(fileName);
      // A null monitor is replaced by a NullProgressMonitor. The job runs on the calling thread,
      // so its output is written before the file is looked up.
      refreshDatabaseJob.run(monitor != null ? monitor : new NullProgressMonitor());
      InputStream input = null;

      try {
         // A missing member raises an IOException that names the project-relative path.
         IFile dbFile = (IFile)project.findMember(new StringBuilder(".Temp~/").append(fileName).toString());
         if (dbFile == null) {
            throw new IOException(new StringBuilder("Database metadata file not found: ").append(project.getName()).append("/.Temp~/").append(fileName).toString());
         }

         input = dbFile.getContents();
         return (new SAXReader()).read(input).getRootElement();
      } finally {
         // The input stream is closed even when parsing fails.
         IOUtils.closeQuietly(input);
      }
   }

   /**
    * The project argument is not used; only the database, the metadata and the monitor reach the
    * job.
    */
   public static void appendMetaData(IProject project, IDatabase db, Element metaData, IProgressMonitor monitor) throws Exception {
      AppendDatabaseMetaDataJob.appendMetaData(db, metaData, false, monitor);
   }

   /**
    * The project argument is not used; the fix is driven by the database element alone.
    */
   public static void fixMapping(IProject project, IDatabase db, IProgressMonitor monitor) throws Exception {
      (new FixDatabaseMetaDataJob(db)).fixMetaData(monitor);
   }

   /**
    * Metadata is treated as valid only when its root is named DBMetaData. A null argument throws
    * NullPointerException.
    */
   public static boolean isValidMetaData(Element metaData) {
      return metaData.getName().equals("DBMetaData");
   }
}
