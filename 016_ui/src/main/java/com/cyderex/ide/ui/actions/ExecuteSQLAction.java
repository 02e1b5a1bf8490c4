/*
 * Runs a user-chosen SQL script against the database selected in the model. run collects the
 * script path, statement separator and two options through the inner dialog, offers to save any
 * open dirty editor on that script, and asks for confirmation. It then schedules an ExecuteSQLJob,
 * or, when metadata refresh is requested, hands that job to a JobsSchedulerThread together with a
 * database refresh job and a metadata append job. The chosen values are kept in a static map
 * shared by every instance, so the next dialog opens prefilled with the last run's settings.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.jobs.JobsSchedulerThread;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.jobs.AppendDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.ExecuteSQLJob;
import com.cyderex.ide.ui.jobs.RefreshDatabaseJob;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.StringButtonFieldEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchPartLabelProvider;

public class ExecuteSQLAction extends LazySelectionAction {

	/**
	 * Keys are "scriptFilePath", "transactionEnabled", "refreshMetadata" and "statementSeparator".
	 * The map is written only after the user confirms execution, so a cancelled or aborted run
	 * leaves the previous settings in place.
	 */
	private static Map<String, String> lastContext = new HashMap<String, String>();

	public ExecuteSQLAction(IWorkbenchPart part) {
		super(part);
		setText("Execute SQL...");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.EXECUTE_SQL.getDescriptor());
	}

	/**
	 * Enabled only when the selection resolves to an IDatabase; run relies on this for its
	 * unchecked cast.
	 */
	@Override
	protected final boolean calculateEnabled() {
		return SelectionHelper.getModelElement(getSelection(), true) instanceof IDatabase;
	}

	@Override
	public void run() {

		final IDatabase db = (IDatabase) SelectionHelper.getModelElement(
				getSelection(), true);

		// The file chooser starts in the filesystem location of the project that holds the
		// database's web project file.
		final IProject project = MFPlugin.getDefault()
				.getFile(db.getWebProject()).getProject();

		final String basePath = project.getLocation().toFile().getAbsolutePath();

		final SQLScriptChooserDialog dialog = new SQLScriptChooserDialog(
				Workbenches.getActiveShell(), basePath);
		dialog.open();
		// Cancelling the dialog ends the action with nothing saved, stored or executed.
		if (dialog.getReturnCode() == Window.CANCEL) {
			return;
		}

		String scriptFilePath = dialog.sqlFile;
		String statementSeparator = dialog.statementSeparator;
		boolean transactionEnabled = dialog.transactionEnabled;
		boolean refreshMetadata = dialog.refreshMetadata;
		// A blank path, such as a field cleared before pressing OK, also aborts without any
		// message.
		if (StringUtils.isBlank(scriptFilePath)) {
			return;
		}
		// Dirty editors on the script are saved first, so the job reads the text the user sees.
		// Cancelling the save dialog aborts the run.
		if (!saveDirtyEditors(scriptFilePath)) {
			return;
		}
		if (!MessageDialog
				.openConfirm(
						Workbenches.getActiveShell(),
						"Execute SQL",
						"The selected SQL script file is going to be executed.\nContinue ?")) {
			return;
		}

		// Booleans are stored as strings; the dialog reads any value other than "false" back as
		// true.
		lastContext.put("scriptFilePath", scriptFilePath);
		lastContext.put("transactionEnabled", Boolean
				.toString(transactionEnabled));
		lastContext.put("refreshMetadata", Boolean.toString(refreshMetadata));
		lastContext.put("statementSeparator", statementSeparator);
		
		List<String> sqlFiles = new ArrayList<String>();
		sqlFiles.add(scriptFilePath);
		List<String> encodings = new ArrayList<String>();

		ExecuteSQLJob executeSQLJob = new ExecuteSQLJob(project, db, sqlFiles,
				encodings, statementSeparator, transactionEnabled);
		
		// With refresh on, three jobs go to a JobsSchedulerThread in this order: run the script,
		// refresh the database using the IDBType looked up by the element's "@type" attribute,
		// then append database metadata. Without refresh only the SQL job is scheduled, directly.
		if (refreshMetadata) {
			IDBType dbType = DBPlugin.getDefault().getDBConfig()
					.getDBTypeByName(db.valueOf("@type"));

			List<Job> jobs = new ArrayList<Job>();
			jobs.add(executeSQLJob);
			jobs.add(new RefreshDatabaseJob(project, db, dbType));
			jobs.add(new AppendDatabaseMetaDataJob(project, db, false));
			
			JobsSchedulerThread scheduler = new JobsSchedulerThread(jobs);
			scheduler.start();
		} else {
			executeSQLJob.schedule();
		}
	}

	/**
	 * Canonicalizes the path so it matches the canonical editor paths built in getDirtyEditors;
	 * for example "/p/a/../x.sql" and "/p/x.sql" compare equal. If anything throws, including
	 * canonicalization, the method returns true and the run goes on without saving.
	 */
	protected boolean saveDirtyEditors(String sqlFilePath) {
		try {
			File f = new File(sqlFilePath);
			sqlFilePath = f.getCanonicalPath();
			return doSaveDirtyEditors(sqlFilePath);
		} catch (Throwable t) {
			// ignore
		}
		return true;
	}

	/**
	 * Returns false only when the user cancels the save dialog. Otherwise each selected dirty
	 * editor is saved under a busy cursor and true is returned. With no matching dirty editors the
	 * save list is empty and nothing is saved.
	 */
	protected boolean doSaveDirtyEditors(final String sqlFilePath) {
		final List<IEditorPart> dirtyEditors = getDirtyEditors(sqlFilePath);
		final List<IEditorPart> saveEditors = getEditorsToSave(dirtyEditors);
		if (saveEditors == null) {
			return false;
		}
		BusyIndicator.showWhile(Displays.getDisplay(), new Runnable() {
			public void run() {
				Iterator<IEditorPart> iter = dirtyEditors.iterator();
				while (iter.hasNext()) {
					IEditorPart editor = iter.next();
					// dirtyEditors may hold several editors on one file, while saveEditors holds
					// at most one per file and only those the user kept ticked, so only those
					// editors are saved.
					if (saveEditors.contains(editor))
						editor.doSave(new NullProgressMonitor());
				}
			}
		});
		return true;
	}

	/**
	 * Walks every page of every workbench window and keeps the dirty editors whose input resolves
	 * to a workspace file with the same canonical path. Editors whose input is not a workspace
	 * file are skipped, as are files whose path cannot be canonicalized.
	 */
	private List<IEditorPart> getDirtyEditors(String sqlFilePath) {
		List<IEditorPart> dirtyEditors = new ArrayList<IEditorPart>(0);
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench()
				.getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			IWorkbenchPage[] pages = windows[i].getPages();
			for (int j = 0; j < pages.length; j++) {
				IWorkbenchPage page = pages[j];
				IEditorPart[] editors = page.getDirtyEditors();
				for (int k = 0; k < editors.length; k++) {
					IEditorPart editor = editors[k];
					IFile inputFile = ResourceUtil.getFile(editor
							.getEditorInput());
					if (inputFile != null) {
						try {
							final String path = inputFile.getLocation().toFile()
									.getCanonicalPath();
							if (sqlFilePath.equals(path)) {
								dirtyEditors.add(editor);
							}
						} catch (IOException e) {
							// ignore
						}
					}
				}
			}
		}
		return dirtyEditors;
	}

	private List<IEditorPart> getEditorsToSave(List<IEditorPart> dirtyEditors) {
		// An empty list, not null, means there is nothing to save; the dialog is skipped and the
		// caller continues.
		if (dirtyEditors.isEmpty())
			return new ArrayList<IEditorPart>(0);

		List<IEditorPart> saveEditors = new ArrayList<IEditorPart>(0);
		List<IFile> dirtyInputs = new ArrayList<IFile>(0);
		Iterator<IEditorPart> iter = dirtyEditors.iterator();
		while (iter.hasNext()) {
			IEditorPart editor = iter.next();
			IFile inputFile = ResourceUtil.getFile(editor.getEditorInput());
			// Keeps one editor per input file, so a file open in two editors is listed only once
			// in the dialog.
			if (inputFile != null && !dirtyInputs.contains(inputFile)) {
				dirtyInputs.add(inputFile);
				saveEditors.add(editor);
			}
		}

		AdaptableList input = new AdaptableList(saveEditors);
		ListSelectionDialog dlg = new ListSelectionDialog(Workbenches
				.getActiveShell(), input, new WorkbenchContentProvider(),
				new WorkbenchPartLabelProvider(),
				"Select the &resources to save:");
		// Every entry starts ticked; the user can untick files to leave them unsaved.
		dlg.setInitialSelections(saveEditors.toArray(new Object[saveEditors
				.size()]));
		dlg.setTitle("Save Resources");

		int result = dlg.open();
		// null signals cancellation to doSaveDirtyEditors, unlike an empty selection, which still
		// lets the run continue.
		if (result == Window.CANCEL) {
			return null;
		}
		Object[] resultList = dlg.getResult();
		List<IEditorPart> editorsToSave = new ArrayList<IEditorPart>();
		for (Object object : resultList) {
			editorsToSave.add((IEditorPart) object);
		}
		return editorsToSave;
	}

	// ---------- Inner classes ----------//

	private class SQLScriptChooserDialog extends TitleAreaDialog {

		private String basePath;
		/**
		 * sqlFile, statementSeparator and the two flags are read by run after the dialog closes.
		 * The widget listeners keep them current on every change, rather than reading the widgets
		 * on OK.
		 */
		public String sqlFile;
		public String statementSeparator;
		/**
		 * These defaults apply only on first open; afterwards the constructor overrides them from
		 * lastContext.
		 */
		public boolean transactionEnabled = true;
		public boolean refreshMetadata = true;

		public SQLScriptChooserDialog(Shell parentShell, String basePath) {
			super(parentShell);
			this.basePath = basePath;
			// run writes all four keys at once, so a non-empty lastContext holds every setting
			// read here.
			if (!lastContext.isEmpty()) {
				sqlFile = lastContext.get("scriptFilePath");
				transactionEnabled = !"false".equals(lastContext.get("transactionEnabled"));
				statementSeparator = lastContext.get("statementSeparator");
				refreshMetadata = !"false".equals(lastContext.get("refreshMetadata")); 
			}
			// A blank or missing separator falls back to ";", so the separator field never starts
			// empty.
			if (StringUtils.isBlank(statementSeparator)) {
				statementSeparator = ";";
			}
			setHelpAvailable(true);
		}

		public void create() {
			super.create();
			getShell().setText("Execute SQL");
			this.setTitle("Execute SQL");
			this.setMessage("Execute a SQL script on the selected database.");
			setTitleImage(WebMLImages.EXEC_SQL_WIZBAN.get());
		}

		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			PlatformUI
					.getWorkbench()
					.getHelpSystem()
					.setHelp(newShell,
							"com.cyderex.ide.ui.ExecuteSQLScriptDialog");
		}

		/**
		 * Builds the file field, the separator field and two checkboxes. Each is seeded from the
		 * current field values and wired to write changes straight back to them.
		 */
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);

			Composite topLevel = new Composite(area, SWT.NONE);
			topLevel.setLayout(new GridLayout());
			topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
					| GridData.VERTICAL_ALIGN_FILL));

			// SQL file selection area
			Composite sqlSelectionArea = new Composite(topLevel, SWT.NONE);
			GridData dirSelectionData = new GridData(GridData.FILL_HORIZONTAL
					| GridData.GRAB_HORIZONTAL);
			sqlSelectionArea.setLayoutData(dirSelectionData);
			GridLayout dirSelectionLayout = new GridLayout();
			dirSelectionLayout.makeColumnsEqualWidth = false;
			sqlSelectionArea.setLayout(dirSelectionLayout);

			// chosen file field
			final StringButtonFieldEditor fileFieldEditor = new StringButtonFieldEditor(
					"fileSelect", "SQL script file: ", sqlSelectionArea) {
				// Browse opens a file dialog rooted at the project location with .sql offered
				// before all files. A cancelled dialog returns null, which StringButtonFieldEditor
				// treats as no change.
				protected String changePressed() {
					FileDialog dialog = new FileDialog(getShell());
					dialog.setText("Select SQL script file.");
					dialog.setFilterPath(basePath);
					dialog.setFilterExtensions(new String[] { "*.sql", "*.*" }); //$NON-NLS-1$
					return dialog.open();
				}
			};
			fileFieldEditor.setStringValue(sqlFile);
			// The listener tracks every edit, typed or browsed, so sqlFile matches the text shown
			// when OK is pressed.
			fileFieldEditor.getTextControl(sqlSelectionArea).addModifyListener(
					new ModifyListener(){
						public void modifyText(ModifyEvent e) {
							sqlFile =  fileFieldEditor.getStringValue();
						}});

			Composite sepComp = new Composite(topLevel, SWT.NONE);
			sepComp.setLayout(new GridLayout(2, false));
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalAlignment = SWT.BEGINNING;
			gd.minimumWidth = 200;
			sepComp.setLayoutData(gd);
			final Text stmtSep = DialogUtils.createStringField(sepComp, "Statement Separator:");
			stmtSep.setText(statementSeparator);
			stmtSep.addModifyListener(new ModifyListener(){
				public void modifyText(ModifyEvent e) {
					statementSeparator = stmtSep.getText();
					// The error is cleared and then set again, so it shows only while the
					// separator is blank. It does not disable the OK button.
					setErrorMessage(null);
					if (StringUtils.isBlank(statementSeparator)) {
						setErrorMessage("Insert a valid statement separator (e.g. ';')");
					}
				}});
			
			final Button transactionCheck = new Button(topLevel, 0x800020
					| Window.getDefaultOrientation());
			transactionCheck.setText("Enable SQL Transaction");
			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			transactionCheck.setLayoutData(gd);
			SelectionListener checkboxListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					transactionEnabled = transactionCheck.getSelection();
				}
			};

			transactionCheck.addSelectionListener(checkboxListener);
			// The selection is set after the listener is added; SWT's setSelection fires no
			// selection event, so the field keeps its value either way.
			transactionCheck.setSelection(transactionEnabled);			
			
			final Button refreshMetadataCheck = new Button(topLevel, 0x800020
					| Window.getDefaultOrientation());
			refreshMetadataCheck.setText("Refresh database when finish");
			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			refreshMetadataCheck.setLayoutData(gd);
			checkboxListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					refreshMetadata = refreshMetadataCheck.getSelection();
				}
			};

			refreshMetadataCheck.addSelectionListener(checkboxListener);
			refreshMetadataCheck.setSelection(refreshMetadata);
			
			// Applies the dialog font to all the controls created above.
			applyDialogFont(area);

			return area;
		}
	}

}
