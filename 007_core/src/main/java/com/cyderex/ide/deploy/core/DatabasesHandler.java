/*
 * Prepares the project's databases for deployment. synchronizeDatabases first writes a DDL script
 * to a temporary file for each database marked createDDL. For each remaining database that has its
 * own runtime connection, it reads local metadata, writes the runtime settings into the database's
 * attributes through the WebProjectUpdater, and runs a synchronization wizard on the UI thread
 * that applies outgoing schema changes. Metadata is read and validated through MetaDataHelper
 * before and after each wizard run, and driver jars are checked in the DB plugin's driver folder
 * before each metadata read.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.base.Splitter;
import com.google.common.io.Files;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.DatabaseSynchronizer;
import com.cyderex.ide.ui.dbsync.MetaDataHelper;
import com.cyderex.ide.ui.dbsync.ModelFactory;
import com.cyderex.ide.ui.dbsync.SQLGenerator;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class DatabasesHandler {

	private final DeployContext context;
	private final IWebProject webProject;
	private final WebProjectUpdater updater;
	private final IProject project;
	
	public DatabasesHandler(DeployContext context, WebProjectUpdater updater) {
		this.context = context;
		webProject = context.getRootElement();
		project = context.getProject();
		this.updater = updater;
	}
	
	public void synchronizeDatabases(IProgressMonitor monitor) throws CoreException {
		try {
			List<IDatabase> dbs = new ArrayList<IDatabase>(webProject.getDomainModel().getDatabaseList());
			// Removes databases from other projects, DDL-only ones and not synchronizable ones
			for (Iterator<IDatabase> iterator = dbs.iterator(); iterator.hasNext(); ) {
				IDatabase db = iterator.next();
				// A non-blank owner project id means the database belongs to another project, so
				// it is neither scripted nor synchronized here. createDDL runs during this
				// filtering, before the progress task starts.
				if (!Strings2.isBlank(db.valueOf("@ownerProjectId"))) {
					iterator.remove();
				} else if ("true".equals(db.valueOf("@createDDL"))) {
					createDDL(db);
					iterator.remove();
				} else if (!isSynchronizable(db)) {
					iterator.remove();
				}
			}
			if (dbs.isEmpty()) {
				return;
			}
			// Each database gets ten work units, all used by its sub-monitor in synchronize; the
			// local metadata read gets zero units.
			monitor.beginTask("Syncronizing Databases", 10 * dbs.size());
			for (IDatabase db : dbs) {
				Element metaData = null;
				// Compute metadata
				if (!Strings2.isBlank(db.valueOf("@url"))) {
					monitor.setTaskName("Refreshing Locale Database " + DeployHelper.getNameAndId(db));
					checkDatabaseDrivers(DeployHelper.getLocalDatabaseType(db));
					metaData = MetaDataHelper.retrieveMetaData(project, db, new SubProgressMonitor(monitor, 0));
					if (!MetaDataHelper.isValidMetaData(metaData)) {
						throw new Exception( "Unable to compute metadata for database: " + DeployHelper.getNameAndId(db) + 
								"[url:" + db.valueOf("@url") + "]" + metaData.getText());
					}					
				}
				// Writes the runtime type, URL and credentials into the type, url, username,
				// password and cryptedPassword attributes through the updater.
				updater.setAttribute(db, "type", db.valueOf("@runtimeType"));
				updater.setAttribute(db, "url", db.valueOf("@runtimeURL"));
				updater.setAttribute(db, "username", db.valueOf("@runtimeUsername"));
				updater.setAttribute(db, "password", db.valueOf("@runtimePassword"));
				updater.setAttribute(db, "cryptedPassword", db.valueOf("@runtimeCryptedPassword"));
				monitor.setTaskName("Synchronizing Target Database " + DeployHelper.getNameAndId(db));
				SubProgressMonitor dbMonitor = new SubProgressMonitor(monitor, 10);
				// A false result means the wizard was not completed: the monitor is marked
				// cancelled and the remaining databases are skipped.
				if (!synchronize(db, metaData, dbMonitor)) {
					monitor.setCanceled(true);
					break;
				}
			}
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.deploy.core", "An error occurred updatating the databases", e));
		} finally {
			// Runs in every case, including the early return when no database is left.
			monitor.done();
		}
	}

	private void createDDL(IDatabase db) throws CoreException {
		// A database without metadata gets a newly created metadata element, registered with the
		// updater and flagged partialRefresh, before the DDL model is built.
		boolean addFakeMetadata = db.getDBMetaData() == null;
		if (addFakeMetadata) {
			IDBMetaData dbMetaData = (IDBMetaData) new CreateMFOperation(IDBMetaData.class, "webml").execute();
			updater.registerAddedElement(dbMetaData);
			updater.setAttribute(dbMetaData, "partialRefresh", "true");
			new AddChildMFOperation(dbMetaData, db, null, db.getRootElement()).execute();
		}
		try {
			// The database id is the prefix of the temp file, so File.createTempFile rejects ids
			// shorter than three characters; that failure is reported as a CoreException below.
			File sqlFile = File.createTempFile(db.valueOf("@id"), ".sql");
			ModelFactory modelGenerator = new ModelFactory(db, null, null);
			DBSyncModel syncModel = modelGenerator.createDDLModel();
			syncModel.exportAll();
			SQLGenerator sqlGenerator = new SQLGenerator(syncModel);
			sqlGenerator.generateSQL(new NullProgressMonitor());
			StringBuilder sb = new StringBuilder();
			// The schema name is the part of the JNDI name after the last '/':
			// java:comp/env/jdbc/shop gives shop. With no '/', the name is empty.
			String dbName = StringUtils.substringAfterLast(db.valueOf("@jndiName"), "/");
			sb.append("CREATE DATABASE /*!32312 IF NOT EXISTS*/ `").append(dbName).append("`;\n");
			sb.append("USE `").append(dbName).append("`;\n");
			sb.append(DBSyncHelper.getSQLScript(sqlGenerator.getSQLStatements()));
			Files.write(sb.toString(), sqlFile, Charset.defaultCharset());
			context.registerTempFile(db.valueOf("@id"), sqlFile);
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.deploy.core", "An error occurred creating DDL for database '" + db.valueOf("@id") + "'", e));
		}
	}
	
	/**
	 * A database is synchronized only when its runtime URL, username and password are all set and
	 * the runtime URL differs from the local URL.
	 */
	private boolean isSynchronizable(IDatabase db) {
		String runtimeURL = db.valueOf("@runtimeURL");
		if (Strings2.isBlank(runtimeURL) || 
			Strings2.isBlank(db.valueOf("@runtimeUsername")) || 
			Strings2.isBlank(db.valueOf("@runtimePassword"))) {
			return false;
		}
		return !runtimeURL.equals(db.valueOf("@url"));
	}
	
	public void createDataSources(IProgressMonitor monitor) throws CoreException {
		try {
			List<IDatabase> dbs = new ArrayList<IDatabase>(webProject.getDomainModel().getDatabaseList());
			// Removes databases without a JNDI name
			for (Iterator<IDatabase> iterator = dbs.iterator(); iterator.hasNext(); ) {
				IDatabase db = iterator.next();
				// Only databases with a JNDI name are kept. The method returns at once when none
				// remain, and any error is wrapped in a CoreException.
				if (Strings2.isBlank(db.valueOf("@jndiName"))) {
					iterator.remove();
				}
			}
			if (dbs.isEmpty()) {
				return;
			}
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.cyderex.ide.deploy.core", "Unable to create data sources", e));
		}
	}
	
	
	private boolean synchronize(IDatabase db, Element localMetaData,
			IProgressMonitor monitor) throws Exception {
		// Drivers are checked and the database's metadata refreshed before the model is built, so
		// the comparison with localMetaData uses current metadata.
		IDBType dbType = DeployHelper.getRuntimeDatabaseType(db);
		checkDatabaseDrivers(dbType);

		refreshMetadata(db, monitor);

		ModelFactory modelGenerator = new ModelFactory(db, null, localMetaData);
		final DBSyncModel syncModel = modelGenerator.createSynchronizationModel(); 
		// The wizard opens only when the model reports outgoing changes; otherwise the method
		// returns true without the wizard.
		if (syncModel.outgoingChangesFound()) {
			syncModel.exportAll();
			final DatabaseSynchronizer dbSync = new DatabaseSynchronizer(
					project, db);
			final Display display = PlatformUI.getWorkbench().getDisplay();
			// One-element arrays carry the wizard's result and any exception out of the Runnable,
			// because captured locals must be final. syncExec blocks until the UI thread has run
			// it, so both are set before they are read.
			final Exception[] excs = new Exception[1];
			final boolean[] result = new boolean[1];
			display.syncExec(new Runnable() {
				public void run() {
					try {
						result[0] = dbSync.openWizard(syncModel, true, false, display);
					} catch (Exception e) {
						excs[0] = e;
					}
				}
			});
			// The exception is rethrown on the calling thread, so synchronizeDatabases wraps it
			// like any other failure.
			if (excs[0] != null) {
				throw excs[0];
			}
			if (!result[0]) {
				return false;
			}
			// Refreshes again after the wizard has applied changes, so the stored metadata matches
			// the updated database.
			refreshMetadata(db, monitor);
		}
		return true;
	}

	private void refreshMetadata(IDatabase db, IProgressMonitor monitor)
			throws Exception {
		Element metadata = MetaDataHelper.retrieveMetaData(project, db, monitor);
		if (!MetaDataHelper.isValidMetaData(metadata)) {
			throw new Exception( "Unable to refresh metadata for database: " + DeployHelper.getNameAndId(db) + 
					"[url:" + db.valueOf("@url") + "]" + metadata.getText());
		}
		// Validation comes first, so invalid metadata is never appended; fixMapping then runs
		// after the append.
		MetaDataHelper.appendMetaData(project, db, metadata, monitor);
		MetaDataHelper.fixMapping(project, db, monitor);
	}

	private void checkDatabaseDrivers(IDBType dbType) throws Exception{
		File dir = new File(DBPlugin.getDefault().getDriverLocationPath());
		List<File> missingFiles = new ArrayList<File>();
		// Driver names form a comma-separated list with whitespace trimmed: 'a.jar, b.jar' checks
		// both files. All missing files are collected first, so the message names every one.
		for (String fileName : Splitter.on(',').trimResults().split(dbType.getDriverFileNames())) {
			File driverFile = new File(dir, fileName);
			if (!driverFile.exists()) {
				missingFiles.add(driverFile); 
			}
		}
		if (!missingFiles.isEmpty()) {
			throw new Exception("Missing database drivers '" + missingFiles
					+ "' for database '" + dbType.getName() + "'");
		}
	}
}
