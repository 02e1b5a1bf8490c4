/*
 * Works out which database a selection of model elements targets, asks the user for SQL generation
 * options, and queues background jobs that can refresh that database's metadata before generating
 * DDL. One constructor takes the database directly. The other resolves the selection's
 * dependencies and takes a database from the selection, from an element's mapping database, or
 * from a prompt listing databases not owned by another project. execute() does nothing if no
 * database was settled. The nested options dialog keeps its two checkbox states in fields, and
 * execute() reads them after the dialog closes.
 */
package com.cyderex.ide.ui.dbsync;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.jobs.JobsSchedulerThread;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.CreateMFOperation;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.dialogs.ListSelectionDialog;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.derivation.DerivationException;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dbsync.jobs.DDLJob;
import com.cyderex.ide.ui.jobs.AppendDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.FixDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.RefreshDatabaseJob;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class DatabaseDDLGenerator {

	private IProject project;

	private IDatabase db;

	/**
	 * Elements the generation is limited to, as returned by DependenciesResolver. The
	 * database-only constructor never sets it, so it stays null there; the append job receives
	 * only whether it is null.
	 */
	private Set<IMFElement> elements;

	public DatabaseDDLGenerator(IProject project, IDatabase database) {
		this.project = project;
		this.db = database;
	}

	/**
	 * The database can come from one of three sources, tried in order, and later steps run only
	 * while db is still null; a database found in the selection also overrides the other selected
	 * elements.
	 */
	public DatabaseDDLGenerator(IProject project,
			Collection<IMFElement> selection) throws DerivationException {
		this.project = project;
		// selection is database
		for (IMFElement element : selection) {
			if (element instanceof IDatabase) {
				// Nulling the selection means resolveDependencies gets null instead of the other
				// selected elements once a database is among them.
				selection = null;
				db = (IDatabase) element;
				break;
			}
		}
		this.elements = DependenciesResolver.resolveDependencies(selection);
		if (db == null) {
			// selection has a mapping database
			for (IMFElement elem : elements) {
				// The first element with a non-null mapping database wins. Because the assignment
				// sits inside the test, db ends up null when no element has one.
				if ((db = DomainModelHelper.getMappingDatabase(elem)) != null)
					break;
			}
		}

		if (db == null) {
			// ask for a database
			IWebMLElement firstElement = (IWebMLElement) elements.iterator()
					.next();
			List<IDatabase> dbList = new ArrayList<IDatabase>(
					firstElement.getWebProject().getDomainModel()
							.getDatabaseList());
			for (Iterator<IDatabase> iterator = dbList.iterator(); iterator
					.hasNext();) {
				IDatabase db = iterator.next();
				// Databases belonging to another project are removed, so only local ones are
				// offered or picked automatically.
				if (EnterpriseCore.belongsToOtherProject(db))
					iterator.remove();
			}
			if (dbList.isEmpty()) {
				MessageDialog.openInformation(Workbenches.getActiveShell(),
						"Generate SQL",
						"Unable to generate SQL, no local database found.");
				// db stays null here, which turns a later execute() into a no-op.
				return;
			}
			final IDatabase firstDb = dbList.get(0);
			// One candidate is taken without asking. With two or more, the user picks one with the
			// first preselected; cancelling leaves db null.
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

	public void execute() throws Exception {
		if (db == null) {
			return;
		}
		// A blank type and a type the DB plugin's configuration cannot resolve each stop with an
		// error dialog before any options are shown.
		String type = db.valueOf("@type");
		if (StringUtils.isBlank(type)) {
			ExceptionDialog.openException(Workbenches.getActiveShell(),
					Constants.DDL_ERROR_MSG, "Invalid database type", null);
			return;
		}
		IDBType dbType = DBPlugin.getDefault().getDBConfig()
				.getDBTypeByName(type);
		if (dbType == null) {
			ExceptionDialog.openException(Workbenches.getActiveShell(),
					Constants.DDL_ERROR_MSG, "Unknown database type: " + type,
					null);
			return;
		}

		SQLGeneratorOptionsDialog ddlConfigDialog = new SQLGeneratorOptionsDialog(
				Workbenches.getActiveShell());
		int result = ddlConfigDialog.open();
		// Only an explicit cancel stops here; any other return code continues with the options
		// read below.
		if (result == Window.CANCEL) {
			return;
		}

		// These read the dialog's private fields, which validate() keeps in step with the
		// checkboxes.
		boolean refreshDatabase = ddlConfigDialog.refreshDatabase;
		boolean ignoreSchema = ddlConfigDialog.ignoreSchema;

		List<Job> jobs = new ArrayList<Job>();
		if (refreshDatabase) {
			// --- Refresh DB Metadata
			RefreshDatabaseJob refreshDatabaseJob = new RefreshDatabaseJob(
					project, db, dbType, elements);
			refreshDatabaseJob.setIncludeForeignKeys(true);
			refreshDatabaseJob.setReadSQLDefinitions(true);

			// The last argument only tells the job whether generation is limited to a set of
			// elements (true) or covers the whole database (false).
			AppendDatabaseMetaDataJob appendDatabaseMetaDataJob = new AppendDatabaseMetaDataJob(project, db, elements != null);
			// After the stock fix step, the current property tab is refreshed so it shows the
			// corrected metadata.
			FixDatabaseMetaDataJob fixDatabaseMetaDataJob = new FixDatabaseMetaDataJob(db) {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					IStatus status = super.runInUIThread(monitor);
					SelectionHelper.refreshCurrentPropertyTab();
					return status;
				}
			};
			
			// The three metadata jobs go in first so that the DDL job, added last, works on
			// refreshed metadata.
			jobs.add(refreshDatabaseJob);
			jobs.add(appendDatabaseMetaDataJob);
			jobs.add(fixDatabaseMetaDataJob);
		} else if (db.getDBMetaData() == null) { // create a fake metadata
			IDBMetaData dbMetaData = (IDBMetaData) new CreateMFOperation(
					IDBMetaData.class, "webml").execute();
			new SetAttributeMFOperation(dbMetaData, "partialRefresh",
					"true", db.getRootElement()).execute();
			new AddChildMFOperation(dbMetaData, db, null,
					db.getRootElement()).execute();
		}

		// The DDL job is always queued, whether or not a refresh was requested.
		jobs.add(new DDLJob(project, db, elements, ignoreSchema));

		(new JobsSchedulerThread(jobs)).start();
	}

	/**
	 * Options dialog with two checkboxes, "refresh metadata" and "ignore schema". Its OK button is
	 * labelled "Continue", and it warns whenever the refresh is switched off.
	 */
	private class SQLGeneratorOptionsDialog extends TitleAreaDialog {

		private static final String DEFAULT_MSG = "Generate the database SQL.";

		private Button refreshCheckbox, ignoreSchemaCheckbox;

		/**
		 * Mirrors of the checkbox states. They are set only by validate(), so they remain readable
		 * after the widgets are disposed.
		 */
		private boolean refreshDatabase, ignoreSchema;

		public SQLGeneratorOptionsDialog(Shell parentShell) {
			super(parentShell);
			// The help context id is built from the simple class name, giving
			// "com.cyderex.ide.ui.dbsync.SQLWizard_SQLGeneratorOptionsDialog".
			PlatformUI
					.getWorkbench()
					.getHelpSystem()
					.setHelp(
							parentShell,
							"com.cyderex.ide.ui.dbsync.SQLWizard_"
									+ SQLGeneratorOptionsDialog.class
											.getSimpleName());
		}

		public void create() {
			super.create();
			getShell().setText("Database SQL Generator");
			setTitle("Database SQL Generator");
			setMessage(DEFAULT_MSG);
			setTitleImage(DBSyncImages
					.get(DBSyncImages.Key.GEN_SQL_WIZBAN));
		}

		/**
		 * Only the OK button is relabelled; every other button keeps its given label.
		 */
		protected Button createButton(Composite parent, int id, String label,
				boolean defaultButton) {
			if (id == IDialogConstants.OK_ID) {
				label = "Continue";
			}
			return super.createButton(parent, id, label, defaultButton);
		}

		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			Composite topLevel = new Composite(area, SWT.NONE);
			topLevel.setLayout(new GridLayout());
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalIndent = 7;
			gd.verticalIndent = 7;

			topLevel.setLayoutData(gd);

			refreshCheckbox = new Button(topLevel, SWT.CHECK);
			refreshCheckbox.setText("Refresh database metadata");
			refreshCheckbox.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					validate();
				}
			});
			ignoreSchemaCheckbox = new Button(topLevel, SWT.CHECK);
			ignoreSchemaCheckbox.setText("Ignore database schema");
			ignoreSchemaCheckbox.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					validate();
				}
			});
			// Previous choices are restored when dialog settings are available; otherwise the
			// refresh starts checked and the schema option unchecked.
			IDialogSettings settings = getDialogBoundsSettings();
			if (settings != null) {
				refreshCheckbox.setSelection(settings
						.getBoolean("refreshDatabase"));
				ignoreSchemaCheckbox.setSelection(settings
						.getBoolean("ignoreSchema"));
			} else {
				refreshCheckbox.setSelection(true);
			}
			// Running validate() once here fills both fields and the message, so pressing Continue
			// without touching a checkbox still reports the shown states.
			validate();
			return topLevel;
		}

		/**
		 * The current choices are saved before closing so the next opening of the dialog can
		 * restore them.
		 */
		protected void okPressed() {
			IDialogSettings settings = getDialogBoundsSettings();
			if (settings != null) {
				settings.put("refreshDatabase", refreshDatabase);
				settings.put("ignoreSchema", ignoreSchema);
			}

			super.okPressed();
		}

		/**
		 * Copies both checkbox states into the fields. The message turns into a warning while the
		 * refresh is unchecked and goes back to the default text when it is checked.
		 */
		private void validate() {
			refreshDatabase = refreshCheckbox.getSelection();
			ignoreSchema = ignoreSchemaCheckbox.getSelection();
			if (refreshDatabase) {
				setMessage(DEFAULT_MSG);
			} else {
				setMessage(
						"Generating the SQL without up-to-date database metadata could produce unexpected results.",
						IMessageProvider.WARNING);
			}
		}
	}
}
