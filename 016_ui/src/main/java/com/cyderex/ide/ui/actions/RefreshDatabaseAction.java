/*
 * Refreshes a selected database model element by handing three jobs to a scheduler thread, but
 * only after checking that every JDBC driver jar named by the database's type exists in the
 * plugin's driver folder. getRefreshJobs validates the type attribute and resolves it to a type
 * configuration, then the nested dialog lists any missing jars as links; activating one lets the
 * user pick a file, which is copied into the driver folder under the expected name. While the
 * dialog is open, a background thread re-checks the folder every half second and rebuilds the
 * messages when the missing list changes, so jars added by hand are noticed too. If any check
 * fails, getRefreshJobs returns null and refresh schedules nothing.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.jobs.JobsSchedulerThread;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.jobs.AppendDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.FixDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.RefreshDatabaseJob;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class RefreshDatabaseAction extends LazySelectionAction {

	public RefreshDatabaseAction(IWorkbenchPart part) {
		super(part);
		
		setText("Refresh");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.REFRESH_DB.getDescriptor());
	}

	/**
	 * Enabled only when the selection resolves to a database element, which is what lets run cast
	 * without checking.
	 */
	protected final boolean calculateEnabled() {
		return SelectionHelper.getModelElement(getSelection(), true) instanceof IDatabase;
	}

	public void run() {
		refresh((IDatabase) SelectionHelper.getModelElement(getSelection(),
				true));
	}
	
	/*
	 * Returns true if all the driver files of the given database type are available
	 */
	public final static boolean showMissingDriversMessage(IDBType dbType) {
		// Jars are looked up directly in the configured driver folder; verifyFiles returns true at
		// once when none is missing, and after the dialog closes it returns true only if the last
		// polled list is empty.
		final File dir = new File(DBPlugin.getDefault().getDriverLocationPath());
		DatabaseMissingJarsDialog dialog = new DatabaseMissingJarsDialog(Workbenches.getActiveShell(), dir, dbType);
		return dialog.verifyFiles();
	}

	public static final void refresh(IDatabase db) {
		List<Job> jobs = getRefreshJobs(db);
		// Null means a check failed and the user has already seen an error or the drivers dialog.
		if(jobs == null) {
			return;
		}
		// start() returns immediately, so the job list is handed off on a separate thread rather
		// than processed here.
		JobsSchedulerThread scheduler = new JobsSchedulerThread(jobs);
		scheduler.start();
	}

	public static final List<Job> getRefreshJobs(IDatabase db) {
		// An empty @type attribute means no database type has been chosen, so there is nothing to
		// resolve.
		String type = db.valueOf("@type");
		if(type.equals("")) {
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Database Problems", "Unable to refresh the database. Please specify the database type", null);
			return null; 
		}
		// The name is resolved against the plugin's database configuration; an unknown name gives
		// null.
		IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(type);
		if(dbType == null) {
			ExceptionDialog.openException(Workbenches.getActiveShell(), "Database Problems", "Unable to refresh the database. Unknown database type: " + type, null);
			return null;
		}
		// This can block on the modal drivers dialog; false means it was cancelled or closed while
		// jars were still missing.
		if(!showMissingDriversMessage(dbType)) {
			return null;
		}
		List<Job> jobs = new ArrayList<Job>(2);
		// The project is taken from the workspace file that holds the database's root element and
		// is passed to the first two jobs.
		IProject project = MFPlugin.getDefault().getFile(db.getRootElement()).getProject();
		jobs.add(new RefreshDatabaseJob(project, db, dbType));
		jobs.add(new AppendDatabaseMetaDataJob(project, db, false));
		// Subclassed so that the current property tab is refreshed after the superclass UI-thread
		// work has finished.
		jobs.add(new FixDatabaseMetaDataJob(db) {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				IStatus status = super.runInUIThread(monitor);
				SelectionHelper.refreshCurrentPropertyTab(); 
				return status;
			}
		});
		return jobs;
	}
	
	private static  List<File> getMissingFiles(File dir, IDBType dbType) {
		// StringUtils.split skips empty tokens, so "a.jar,,b.jar" gives two names; with only a.jar
		// present the result is [dir/b.jar]. Order follows the configured list, which matters
		// because the poller compares lists with equals.
		String[] driverFileNames = StringUtils.split(dbType.getDriverFileNames(), ",");
		List<File> missingFiles = new ArrayList<File>(driverFileNames.length);
		for (int i = 0; i < driverFileNames.length; i++) {
			File driverFile = new File(dir, driverFileNames[i]);
			if(!driverFile.exists()) {
				missingFiles.add(driverFile);
			}
		}
		return missingFiles;
	}

	
	/**
	 * verifyFiles is the entry point and must set missingFiles before the dialog opens, since
	 * building the message area iterates that list.
	 */
	static class DatabaseMissingJarsDialog extends IconAndMessageDialog {
		private final IDBType dbType;
		final File dir;
		String basePath;
		private final static String PATH = "PATH";
		final IDialogSettings settings;
		private List<File> missingFiles;
		private UpdateThread updateThread;
		private Composite missingFilesComposite;
		private Label messageLabelTop;
		private Label messageLabelBottom;
		/**
		 * Entries stay after their file appears, so the link can switch to a blank icon instead of
		 * vanishing.
		 */
		private Map<File, ImageHyperlink> missingFilesMap = new HashMap<File, ImageHyperlink>();
		/**
		 * Each pass sleeps 500 ms, recomputes the missing list and, when it differs, replaces
		 * missingFiles and rebuilds the messages through syncExec, because SWT widgets may only be
		 * touched on the display thread.
		 */
		class UpdateThread extends Thread {
			/**
			 * Volatile so that the false written by verifyFiles on the UI thread is seen by this
			 * loop.
			 */
			private volatile boolean run = true;
			public void run() {
				while(run) {
					try {
						Thread.sleep(500);
						// Before the shell exists, or after it is disposed, a pass only sleeps.
						if (getShell() != null && !getShell().isDisposed()) {
							final List<File> currentMissingFiles = getMissingFiles(dir, dbType);
							if (!missingFiles.equals(currentMissingFiles)) {
								missingFiles = currentMissingFiles;
								getShell().getDisplay().syncExec(
										new Runnable() {
											public void run() {
												updateDialogContent();
											}

										});
							}
						}
					} catch (Throwable e) {
						// Any failure ends polling for good; the dialog then changes only through
						// its links.
						run = false;
					}
				}
			}
		}
		private DatabaseMissingJarsDialog(Shell parentShell, File dir, IDBType dbType) {
			super(parentShell);
			this.dbType = dbType;
			this.dir = dir;
			setShellStyle(getShellStyle() | SWT.RESIZE);
			// Settings stored under this class's name remember the last path chosen in the file
			// picker; with no settings the picker starts from an empty path.
			settings = WRUIPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName() + ".FileDialog");
			if (settings != null)
				basePath = settings.get(PATH);
			if (basePath == null)
				basePath = "";
			// Created here but started only from createMessageArea, that is, when the dialog
			// opens.
			updateThread = new UpdateThread();
		}
		
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
		}

		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}

		protected Control createDialogArea(Composite parent) {
			createMessageArea(parent);
			return parent;
		}

		/**
		 * Creates the dialog's message area.
		 */
		
		protected Control createMessageArea(Composite composite) {
			Composite p = (Composite) super.createMessageArea(composite);

			Composite mainComposite = new Composite(p, SWT.NONE);
			mainComposite.setFont(mainComposite.getParent().getFont());
			GridLayout gl = new GridLayout();
			gl.horizontalSpacing = 0;
			gl.verticalSpacing = 5;
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			
			mainComposite.setLayout(gl);

			GridData gd = null;
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			// A fixed preferred width of 300 dialog units lets the wrapped labels grow downward
			// instead of widening the shell; heightHint -1 equals SWT.DEFAULT.
			gd.widthHint = convertHorizontalDLUsToPixels(300);
			gd.heightHint = -1;
			mainComposite.setLayoutData(gd);
			
			
			this.messageLabelTop = new Label(mainComposite, getMessageLabelStyle());
			gd= new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			gd.widthHint = convertHorizontalDLUsToPixels(300);
			gd.heightHint = -1;
			messageLabelTop.setLayoutData(gd);

			missingFilesComposite = new Composite(mainComposite, SWT.NONE);
			gl = new GridLayout();
			gl.horizontalSpacing = 0;
			gl.verticalSpacing = 5;
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			
			missingFilesComposite.setLayout(gl);
			gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			missingFilesComposite.setLayoutData(gd);
			// Links are made only for files missing when the dialog opened; files that go missing
			// later get no link.
			for (File missingFile : missingFiles) {
				createMissingFileHyperLink(missingFile);
			}
			
			messageLabelBottom = new Label(mainComposite, getMessageLabelStyle());
			gd= new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.widthHint = convertHorizontalDLUsToPixels(300);
			gd.heightHint = -1;
			messageLabelBottom.setLayoutData(gd);

			// On this first call missingFiles still holds the non-empty list from verifyFiles, as
			// the poller sleeps before its first check.
			updateThread.start();
			updateDialogContent();
			return p;
		}

		private void createMissingFileHyperLink(final File missingFile) {
			HyperlinkSettings linkSettings = new HyperlinkSettings(missingFilesComposite.getDisplay());
			Color activeForeground = linkSettings.getActiveForeground();
			final ImageHyperlink hLink = new ImageHyperlink(missingFilesComposite, SWT.NONE);
			hLink.setFont(hLink.getParent().getFont());
			hLink.setUnderlined(true);
			hLink.setForeground(activeForeground);
			updateHyperLink(hLink, missingFile, dir);
			hLink.setText(missingFile.getName());
			hLink.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					try {
						// The path returned by the picker, or the previous basePath when it was
						// cancelled, becomes the starting path of the next picker and is saved in
						// settings.
						basePath = fixMissingFile(hLink, missingFile, dir, basePath);
						if (settings != null)
							settings.put(PATH, basePath);
					} catch (IOException ex) {
						// If the copy fails, the link's icon is left unchanged.
						ExceptionDialog.openException(Workbenches.getActiveShell(), "Error", ex.getLocalizedMessage(), ex);
					}
				}
			});
			missingFilesMap.put(missingFile, hLink);
		}

		/**
		 * Copies the chosen file into targetFolder under the missing file's name, creating the
		 * folder first and keeping the file date; for example, picking driver-1.2.jar for a
		 * missing driver.jar writes driver.jar into the driver folder.
		 */
		final String fixMissingFile(ImageHyperlink hLink, File missingFile, File targetFolder, String basePath) throws IOException {
			File targetFile = new File(targetFolder, missingFile.getName());
			FileDialog dialog = new FileDialog(hLink.getShell());
			dialog.setText("Select driver file.");
			dialog.setFilterPath(basePath);
			dialog.setFilterExtensions(new String[] {"*.jar", "*.*"});
			// Preselects the target once it exists, e.g. after a jar has already been copied
			// through this link.
			if (missingFile.exists())
				dialog.setFileName(missingFile.getAbsolutePath());

			String res = dialog.open();
			if(res != null) {
				File srcFile = new File(res);
				// Selecting something that is not a regular file copies nothing, yet its path is
				// still returned.
				if(srcFile.isFile()) {
					targetFile.getParentFile().mkdirs();
					FileUtils.copyFile(srcFile, targetFile, true);
				}
			} else {
				res = basePath;
			}
			// Recomputed from disk straight away rather than waiting for the poller.
			updateHyperLink(hLink, missingFile, targetFolder);
			return res;
		}

		private void updateHyperLink(final ImageHyperlink hLink,
				final File missingFile, final File targetFolder) {
			File targetFile = new File(targetFolder, missingFile.getName());
			if(targetFile.isFile()) {
				hLink.setImage(MFImages.BLANK.get());
			} else {
				hLink.setImage(WebMLImages.ERROR_STATE.get());
			}
		}

		/* package */final void updateDialogContent() {
			// Must run on the UI thread; it rebuilds both labels and every link icon from the
			// current missingFiles.
			getShell().setText("Database Problems");
			StringBuffer topMessage = new StringBuffer();
			StringBuffer bottomMessage = new StringBuffer();
			if (missingFiles.isEmpty()) {
				imageLabel.setImage(getInfoImage());
				String[] driverFileNames = StringUtils.split(dbType.getDriverFileNames(), ",");
				// Singular wording is used only when the type names exactly one jar; "a.jar,b.jar"
				// gives the plural.
				if (driverFileNames != null && driverFileNames.length == 1) {
					topMessage.append("The missing JDBC driver file has been provided:");
				} else {
					topMessage.append("All the missing JDBC driver files have been provided:");
				}
				// The OK button is read for its label, so this branch needs the button bar to
				// exist.
				bottomMessage.append("Press the ").append(getButton(OK).getText()).append(" button to refresh the database.");
			} else {
				// The missing-files branch shows the driver folder path so that jars can also be
				// placed there by hand.
				imageLabel.setImage(getErrorImage());
				topMessage.append("Unable to refresh the database. " + "The following JDBC driver ");
				if (missingFiles.size() == 1) {
					topMessage.append("file is missing:");
					bottomMessage.append("Please download the latest version of missing driver file from the database vendor Web site, rename it with the name specified above, " +
							"and put it in the folder:").append("\n\n");
				} else {
					topMessage.append("files are missing:");
					bottomMessage.append("Please download the latest version of missing driver files from the database vendor Web site, rename them with the names specified above, " +
							"and put them in the folder:").append("\n\n");
				}
				bottomMessage.append(dir.getAbsolutePath());
			}
			messageLabelTop.setText(topMessage.toString());
			messageLabelBottom.setText(bottomMessage.toString());
			// Icons follow membership in the current list, so a link turns blank once its file
			// appears, whether copied through the link or by hand.
			for (Iterator<File> iterator = missingFilesMap.keySet().iterator(); iterator.hasNext();) {
				File missingFile = iterator.next();
				ImageHyperlink hLink = missingFilesMap.get(missingFile);
				if(missingFiles.contains(missingFile)) {
					hLink.setImage(WebMLImages.ERROR_STATE.get());
				} else {
					hLink.setImage(MFImages.BLANK.get());		
				}
				hLink.redraw();
			}
		}

		/**
		 * Only the initial image; updateDialogContent switches to the info image once nothing is
		 * missing.
		 */
		protected Image getImage() {
			return getErrorImage();
		}

		public boolean verifyFiles() {
			missingFiles = getMissingFiles(dir, dbType);
			if (missingFiles.isEmpty())
				return true;
			// Blocks until the modal dialog closes.
			int ret = super.open();
			if(ret == Window.CANCEL) {
				updateThread.run = false;
				return false;
			}
			// After OK the poller is stopped and the last polled list decides, so pressing OK with
			// jars still missing returns false.
			missingFilesMap.clear();
			updateThread.run = false;
			return missingFiles.isEmpty();
		}
		
	}
}
