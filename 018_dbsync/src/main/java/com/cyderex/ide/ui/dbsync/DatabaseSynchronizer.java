/*
 * Synchronizes a model database with the live database in two ways. executeWizard() queues
 * metadata refresh jobs followed by a SynchronizeJob. executeSilent() runs the whole cycle on the
 * calling thread under a progress monitor. Both constructors settle the target database the same
 * way as DatabaseDDLGenerator, and both entry points return doing nothing if no database was
 * chosen. The silent path reports problems by throwing exceptions rather than opening dialogs.
 * openWizard() shows a SynchronizeWizard for a sync model that has already been built.
 */
package com.cyderex.ide.ui.dbsync;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.jobs.JobsSchedulerThread;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.derivation.DerivationException;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.actions.RefreshDatabaseAction;
import com.cyderex.ide.ui.dbsync.jobs.SynchronizeJob;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.SyncNode;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizeWizard;
import com.cyderex.ide.ui.jobs.AppendDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.FixDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.RefreshDatabaseJob;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class DatabaseSynchronizer {

	private IProject project;

	private IDatabase db;

	/**
	 * Elements the synchronization is limited to. It stays null with the database-only constructor
	 * and is handed to the jobs, the model factory and the wizard.
	 */
	private Set<IMFElement> elements;

	public DatabaseSynchronizer(IProject project, IDatabase database) {
		this.project = project;
		this.db = database;
	}

	/**
	 * Same three-step database lookup as the DDL generator. The first element must be resolvable
	 * when no database comes from the selection or the mappings.
	 */
	public DatabaseSynchronizer(IProject project,
			Collection<IMFElement> selection) throws DerivationException {
		this.project = project;
		// selection is database
		for (IMFElement element : selection) {
			if (element instanceof IDatabase) {
				selection = null;
				db = (IDatabase) element;
				break;
			}
		}

		this.elements = DependenciesResolver.resolveDependencies(selection);
		if (db == null) {
			// selection has a mapping database
			for (IMFElement elem : elements) {
				if ((db = DomainModelHelper.getMappingDatabase(elem)) != null)
					break;
			}
		}

		if (db == null) {
			// ask for a database
			IWebMLElement firstElement = (IWebMLElement) elements.iterator()
					.next();
			List<IDatabase> dbList = new ArrayList<IDatabase>(firstElement
					.getWebProject().getDomainModel().getDatabaseList());
			for (Iterator<IDatabase> iterator = dbList.iterator(); iterator
					.hasNext();) {
				IDatabase db = iterator.next();
				if (EnterpriseCore.belongsToOtherProject(db))
					iterator.remove();
			}
			if (dbList.isEmpty()) {
				MessageDialog.openInformation(Workbenches.getActiveShell(),
						"Synchronize", "No local database to synchronize found.");
				return;
			}
			final IDatabase firstDb = dbList.get(0);
			if (dbList.size() == 1) {
				db = firstDb;
			} else {
				ListSelectionDialog selDialog = new ListSelectionDialog(
						Workbenches.getActiveShell(), dbList, true);
				selDialog
						.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
				selDialog.setTitle("Database Selection");
				selDialog.setDescription("Choose Database:");
				selDialog.setInitialSelections(new Object[] { firstDb });
				if (selDialog.open() == Window.OK) {
					db = (IDatabase) selDialog.getFirstResult();
				}
			}
		}
	}

	public void executeWizard() throws Exception {
		if (db == null) {
			return;
		}
		// The error dialogs are opened through syncExec so this check also works when the method
		// is called off the UI thread.
		String type = db.valueOf("@type");
		if (StringUtils.isBlank(type)) {
			PlatformUI
					.getWorkbench()
					.getDisplay()
					.syncExec(
							new java.lang.Runnable() {
								public void run() {
									ExceptionDialog
									.openException(
											Workbenches
											.getActiveShell(),
											Constants.SYNC_ERROR_MSG,
											"Unable to refresh the database. Please specify the database type",
											null);

								}
							});
			return;
		}
		final IDBType dbType = DBPlugin.getDefault().getDBConfig()
				.getDBTypeByName(type);
		if (dbType == null) {
			PlatformUI
					.getWorkbench()
					.getDisplay()
					.syncExec(
							new java.lang.Runnable() {
								public void run() {
									ExceptionDialog
									.openException(
											Workbenches
											.getActiveShell(),
											Constants.SYNC_ERROR_MSG,
											"Unable to refresh the database. Unknown database type: "
											+ type, null);

								}
							});

			return;
		}

		// Stops when the missing-drivers check returns false.
		if (!RefreshDatabaseAction.showMissingDriversMessage(dbType)) {
			return;
		}

		// --- Refresh DB Metadata
		List<Job> jobs = new ArrayList<Job>();
		// The queued order is refresh, append, fix and then synchronize, so the SynchronizeJob
		// sees current metadata.
		RefreshDatabaseJob refreshDatabaseJob = new RefreshDatabaseJob(
				project, db, dbType, elements);
		refreshDatabaseJob.setProperty("includeForeignKeys", "true");

		AppendDatabaseMetaDataJob appendDatabaseMetaDataJob = new AppendDatabaseMetaDataJob(
				project, db, elements != null);
		// Refreshes the current property tab after the fix step so it shows the updated metadata.
		FixDatabaseMetaDataJob fixDatabaseMetaDataJob = new FixDatabaseMetaDataJob(
				db) {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				IStatus status = super.runInUIThread(monitor);
				SelectionHelper.refreshCurrentPropertyTab();
				return status;
			}
		};

		SynchronizeJob dbSyncJob = new SynchronizeJob(project, db, elements);

		jobs.add(refreshDatabaseJob);
		jobs.add(appendDatabaseMetaDataJob);
		jobs.add(fixDatabaseMetaDataJob);
		jobs.add(dbSyncJob);

		(new JobsSchedulerThread(jobs)).start();
	}

	/**
	 * Convenience form that both imports and exports every out-of-sync element.
	 */
	public void executeSilent(IProgressMonitor monitor) throws Exception {
		executeSilent(true, true, monitor);
	}

	public void executeSilent(boolean importElements, boolean exportElements,
			IProgressMonitor monitor) throws Exception {
		if (db == null) {
			return;
		}
		// The steps below report 5, 5, 10, 10, 10, 10 and 10 units. The monitor is also passed to
		// the refresh, the SQL generator and the database updater.
		monitor.beginTask("Synchronizing Database", 70);
		String type = db.valueOf("@type");
		// Unlike the wizard path, an empty type or an unknown type throws instead of opening a
		// dialog.
		if(type.equals("")){
            throw new Exception("No database type selected");
		}
		IDBType dbType = DBPlugin.getDefault().getDBConfig()
				.getDBTypeByName(type);
		if (dbType == null) {
			throw new Exception("Unrecognized database type '" + type + "'");
		}
		monitor.worked(5);
		if (monitor.isCanceled()) {
			return;
		}

		File dir = new File(DBPlugin.getDefault().getDriverLocationPath());
		// The type's driver names are comma-separated and each is looked up in the plugin's driver
		// directory. For "a.jar,b.jar" with only a.jar present, the exception lists the File for
		// b.jar.
		String[] driverFileNames = StringUtils.split(dbType.getDriverFileNames(), ",");
		List<File> missingFiles = new ArrayList<File>(driverFileNames.length);
		for (int i = 0; i < driverFileNames.length; i++) {
			File driverFile = new File(dir, driverFileNames[i]);
			if (!driverFile.exists()) {
				missingFiles.add(driverFile);
			}
		}
		if (!missingFiles.isEmpty()) {
			throw new Exception("Missing database drivers '" + missingFiles + "'");
		}

		monitor.worked(5);
		if (monitor.isCanceled()) {
			return;
		}

		// --- Refresh DB Metadata
		refreshMetadata(dbType, monitor);
		
		monitor.worked(10);
		if (monitor.isCanceled()) {
			return;
		}

		// --- build sync model
		ModelFactory modelGenerator = new ModelFactory(db, elements);
		DBSyncModel syncModel = modelGenerator.createSynchronizationModel();
		// Only nodes with status OUT are marked EXPORT, and only when exporting is enabled. Only
		// nodes with status IN are marked IMPORT, and only when importing is enabled. Every other
		// node keeps its operation.
		for (SyncNode node : syncModel.getAllNodes()) {
			if (exportElements && Constants.Status.OUT == node.getStatus()) {
				node.setOperation(Constants.Operation.EXPORT);
			} else if (importElements && Constants.Status.IN == node.getStatus()) {
				node.setOperation(Constants.Operation.IMPORT);
			}
		}

		monitor.worked(10);
		if (monitor.isCanceled()) {
			return;
		}

		// --- build SQL
		SQLGenerator sqlGenerator = new SQLGenerator(syncModel);
		sqlGenerator.generateSQL(monitor);
		monitor.worked(10);
		try {
			DatabaseUpdater databaseUpdater = new DatabaseUpdater(project,
					sqlGenerator.getSQLStatements(), db, true);
			Element result = databaseUpdater.updateDatabase(monitor);
			// An update that returns a DBError element is logged to stderr as XML. That exception
			// and any other Throwable from the update are then wrapped in "Unable to update the
			// database".
			if (result != null && result.getName().equals("DBError")) {
				System.err.println(DBSyncHelper.toXMLString(result));
				throw new Exception("Database updater returns error(s)");
			}
		} catch (Throwable e) {
			throw new Exception("Unable to update the database", e);
		}

		monitor.worked(10);
		if (monitor.isCanceled()) {
			return;
		}

		// update the project
		ProjectUpdater projectUpdater = new ProjectUpdater(syncModel);
		// The sync model's changes are applied to the project only after the database update has
		// succeeded.
		projectUpdater.updateProject();

		monitor.worked(10);
		if (monitor.isCanceled()) {
			return;
		}
				
		// A second refresh makes the model's metadata reflect the database as it is after the
		// update.
		refreshMetadata(dbType, monitor);

		monitor.done();
	}

	/**
	 * The refresh runs directly on the calling thread. The append and fix steps run on the UI
	 * thread through syncExec, and the caller blocks until they finish.
	 */
	private void refreshMetadata(final IDBType dbType, final IProgressMonitor monitor) throws Exception {
		RefreshDatabaseJob refreshDatabaseJob = new RefreshDatabaseJob(
				project, db, dbType, elements);
		refreshDatabaseJob.setProperty("includeForeignKeys", "true");
		refreshDatabaseJob.run(monitor);
		Display.getDefault().syncExec(new java.lang.Runnable() {
			
			public void run() {
				new AppendDatabaseMetaDataJob(project, db,
						elements != null).appendMetaData(monitor);
				new FixDatabaseMetaDataJob(db) {
					public IStatus runInUIThread(IProgressMonitor monitor) {
						IStatus status = super.runInUIThread(monitor);
						SelectionHelper.refreshCurrentPropertyTab();
						return status;
					}
				}.fixMetaData(monitor);
			}
		});
		// A temp:DBError element left on the database signals a failed refresh, and its text
		// becomes the message of the thrown exception.
		IMFElement error = db.selectSingleElement("temp:DBError");
		if(error != null) {
			throw ExceptionDialog.createFakeException("Unable to refresh the database metadata", error.getText());
		}
	}


	/**
	 * Returns true only when the wizard finishes with OK; cancelling or any other close gives
	 * false.
	 */
	public boolean openWizard(DBSyncModel syncModel, boolean skipFirstStep,
			boolean refreshDatabaseOnFinish, Display display) throws Exception {
		SynchronizeWizard wizard = new SynchronizeWizard(project, syncModel, elements);
		wizard.setSkipFirstStep(skipFirstStep);
		wizard.setRefreshDatabaseOnFinish(refreshDatabaseOnFinish);
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(syncModel.getDatabase()));
		Shell parent = display.getActiveShell();
		// No button is created as the default button, so pressing Enter cannot finish or advance
		// the wizard.
		WizardDialog dialog = new WizardDialog(parent, wizard) {
			protected Button createButton(Composite parent, int id,
					String label, boolean defaultButton) {
				// disable all default buttons
				return super.createButton(parent, id, label, false);
			}
		};
		dialog.setMinimumPageSize(800, 600);
		dialog.create();
		// Cleared after create(), once the buttons exist, so the shell keeps no default button
		// either.
		dialog.getShell().setDefaultButton(null);
		if (dialog.open() == Window.OK) {
			return true;
		} else {
			return false;
		}
	}
}
