/*
 * Generates SQL statements from the sync model, shows them one per panel, and lets the user pick
 * whether to execute and/or save the script and under what file name. Each time the page is shown,
 * updatePage runs an SQLGenerator in the wizard container and stores its statements in sqlList. It
 * then queues updateForm on the UI thread, which rebuilds the statement canvas and calls validate.
 * validate checks the file name and records the choices in executeScript, saveScript and
 * targetFile, which the wizard reads through the public getters. In DDL mode the three radio
 * buttons are never created, so every use of them is guarded by isDDLMode.
 */
package com.cyderex.ide.ui.dbsync.wizards;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.ui.borders.BorderProvider;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.DBSyncImages;
import com.cyderex.ide.ui.dbsync.SQLGenerator;
import com.cyderex.ide.ui.dbsync.SQLStatement;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class SQLPage extends WizardPage {

	/**
	 * Set both when generation reports errors and again at the end of validate, so a generator
	 * error stays visible even though the page can still complete.
	 */
	private static final String ERROR_OCCURRED = "Some errors occurred generating SQL statements, see details below.";

	/**
	 * Each statement panel gets a one-pixel gray bottom line plus a 5-pixel margin, visually
	 * separating consecutive statements.
	 */
	private static final Border ITEM_BORDER = BorderProvider.makeCompoundBorder(BorderProvider.getBottomLineBorder(ColorConstants.gray,1),BorderProvider.getMarginBorder(5));

	private IProject project;

	private DBSyncModel syncModel;

	private Composite sqlForm;

	/**
	 * The three radio buttons exist only outside DDL mode and stay null otherwise.
	 */
	private Button executeButton;

	private Button saveOnlyButton;

	private Button executeOnlyButton;

	// Destination File
	private Text targetFileText;

	/**
	 * Null until the first generation finishes; assigned on the worker thread in updatePage and
	 * read on the UI thread by updateForm and validate.
	 */
	private List<SQLStatement> sqlList;

	/**
	 * Written only by validate outside DDL mode, after the file checks pass; otherwise it keeps
	 * its last value.
	 */
	private boolean executeScript = false;

	private boolean saveScript = false;

	/**
	 * Mirrors the last generator's error flag so validate can restore the error message after its
	 * own checks succeed.
	 */
	private boolean sqlErrorsOccurred = false;

	/**
	 * Holds the file name exactly as typed, without the DBScripts folder or the .sql extension
	 * that validate adds for its checks.
	 */
	private String targetFile;

	/**
	 * Create the wizard page
	 */
	protected SQLPage(IProject project, DBSyncModel syncModel) {
		// Registers the page under the name "DDLPage" in both modes.
		super("DDLPage");
		
		this.project = project;
		this.syncModel = syncModel;

		setTitle("SQL Statements");
		if (syncModel.isDDLMode()) {
			setDescription("Choose the file name where to save the generated SQL script.");		
		} else {
			setDescription("Choose whether to execute or save the generated SQL script.");		
		}
		
		setImageDescriptor(DBSyncImages.getDescriptor(DBSyncImages.Key.GEN_SQL_WIZBAN));
	}

	/**
	 * Create contents of the wizard page
	 */
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite topLevel = new Composite(parent, SWT.NONE);
		
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Main Form
		Composite topFormComp = new Composite(topLevel,SWT.BORDER);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		topFormComp.setLayout(layout);
		topFormComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// sqlForm is emptied and refilled by updateForm on every regeneration; it holds either the
		// statement canvas or the empty-list warning.
		sqlForm = new Composite(topFormComp, SWT.NONE);
		sqlForm.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		sqlForm.setBackground(ColorConstants.white);
		layout = new GridLayout(1,true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		sqlForm.setLayout(layout);
		
		// Bottom Panel
		createBottomPanel(topLevel);
		// Fonts are applied only to the controls created so far; widgets added later by updateForm
		// keep their own fonts.
		applyFont(topLevel, parent.getFont());
		
		// Setting the default file name below fires the modify listener, and validate then marks
		// the page complete because sqlList is still null, so this call resets it to incomplete.
		setPageComplete(false);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);

		if (syncModel.isDDLMode()) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(
					topLevel,
					"com.cyderex.ide.ui.dbsync.SQLWizard");
		} else {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(
					topLevel,
					"com.cyderex.ide.ui.dbsync.SQLPage");
		}
	}

	private void createBottomPanel(Composite parent) {
		// One listener is shared by all three radios, so any change re-runs validate, which
		// recomputes the execute/save flags and enables or disables the file field.
		SelectionAdapter selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				validate();
			}
		};
		if (!syncModel.isDDLMode()) {
			Composite comp = new Composite(parent, SWT.NONE);
			comp.setLayout(new GridLayout(3, true));
			comp.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
					| GridData.HORIZONTAL_ALIGN_BEGINNING));

			// "Save and Execute" is preselected, so after the first successful validate both
			// executeScript and saveScript are true.
			executeButton = new Button(comp, SWT.RADIO);
			executeButton.setSelection(true);
			executeButton.setText("Save and Execute");
			executeButton.addSelectionListener(selectionListener);

			executeOnlyButton = new Button(comp, SWT.RADIO);
			executeOnlyButton.setSelection(false);
			executeOnlyButton.setText("Execute Only");
			executeOnlyButton.addSelectionListener(selectionListener);

			saveOnlyButton = new Button(comp, SWT.RADIO);
			saveOnlyButton.setSelection(false);
			saveOnlyButton.setText("Save Only");
			saveOnlyButton.addSelectionListener(selectionListener);
		}

		Composite fileComp = new Composite(parent, SWT.NONE);
		fileComp.setLayout(new GridLayout(2, false));
		fileComp.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_BEGINNING));

		Label textLabel = new Label(fileComp, SWT.LEFT);
		textLabel.setText("SQL File:");

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		targetFileText = new Text(fileComp, SWT.BORDER);
		targetFileText.setLayoutData(gd);
		targetFileText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		// Current Date and Time
		SimpleDateFormat df = new SimpleDateFormat("yyMMdd_HHmmss");
		// The database element's "@name" attribute is passed through ClassHelper.toValidClassName
		// to form the file name prefix.
		String dbName = ClassHelper.toValidClassName(syncModel.getDatabase().valueOf("@name"));
		// The default name is the prefix, an underscore, a timestamp in the pattern yyMMdd_HHmmss,
		// and ".sql".
		targetFileText.setText(dbName + "_" + df.format(new Date()) + ".sql");
		
		if (!syncModel.isDDLMode()) {
			Composite infoComposite = new Composite(parent, SWT.NONE);
			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.horizontalSpacing = 8;
			infoComposite.setLayout(gridLayout);
			
			Label rollbackInfoIcon = new Label(infoComposite, SWT.NONE);
			rollbackInfoIcon.setImage(getShell().getDisplay().getSystemImage(
					SWT.ICON_INFORMATION));
			rollbackInfoIcon.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
			
			Label rollbackInfoText = new Label(infoComposite, SWT.NONE);
			rollbackInfoText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			rollbackInfoText.setText("In case of errors the database may be left in an inconsistent state.\n"
					+ "Some databases are not capable to undo changes in table structures.");
		}
	}

	private void updatePage() {
		try {
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// The task has 100 units: 90 are handed to the generator's sub-monitor, and
					// the last 10 are reported after the UI update is queued.
					monitor.beginTask("Generating SQL", 100);
					try {
						SubProgressMonitor subMonitor = new SubProgressMonitor(
								monitor, 90, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
						final SQLGenerator sqlGenerator = new SQLGenerator(syncModel);
						sqlGenerator.generateSQL(subMonitor);
						sqlList = sqlGenerator.getSQLStatements();
		
						monitor.setTaskName("Updating UI");
						Display asyncDisplay = PlatformUI.getWorkbench().getDisplay();
						// Widgets may only be touched on the UI thread, so the form rebuild is
						// queued with asyncExec and may run after this runnable has returned.
						asyncDisplay.asyncExec(new Runnable() {
							@Override
							public void run() {
								updateForm(sqlGenerator);
							}
						});
						monitor.worked(10);
					} catch (Throwable e) {
						// Any failure, including runtime errors from the generator, is wrapped so
						// the container rethrows it; the outer catch unwraps it to show the real
						// cause.
						throw new InvocationTargetException(e);
					} finally {
						monitor.done();
					}
				}
			};
			// fork is true, so generation runs off the UI thread; cancelable is false, so the user
			// cannot abort it.
			getContainer().run(true, false, runnable);
		} catch (Throwable e) {
			// Errors are shown in a dialog and not rethrown, so the page stays visible with
			// whatever form it had before.
			if (e instanceof InvocationTargetException)
				e = ((InvocationTargetException) e).getTargetException();
			ExceptionDialog.openException(getShell(), 
					Constants.SYNC_ERROR_MSG,
					"An exception occurred generating the SQL for exported elements.",
					e);
		}
	}

	/**
	 * Runs on the UI thread after generation, reading the sqlList assigned just before this call
	 * was queued.
	 */
	private void updateForm(SQLGenerator sqlGenerator) {
		// Clear the old form..
		removeAllChildren(sqlForm);

		if (sqlGenerator.errorOccurred()) {
			sqlErrorsOccurred = true;
			setErrorMessage(ERROR_OCCURRED);
		} else {
			sqlErrorsOccurred = false;
			setErrorMessage(null);
		}
		
		// A non-empty list gets a vertical draw2d flow whose children stretch to the canvas width,
		// with one header label and one panel per statement.
		if (!sqlList.isEmpty()) {
			FigureCanvas canvas = new FigureCanvas(sqlForm);
			canvas.setBackground(ColorConstants.white);
			canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			Figure contents = new Panel();
			FlowLayout layout = new FlowLayout(false);
			layout.setStretchMinorAxis(true);
			contents.setLayoutManager(layout);
			canvas.setContents(contents);
			
			Iterator<SQLStatement> iter = sqlList.iterator();
			while (iter.hasNext()) {
				SQLStatement stmt = iter.next();
				createStatementComponent(contents, stmt);
			}
			setBottomPanelEnabled(true);
		} else {
			// Show message
			CLabel label = new CLabel(sqlForm,SWT.NONE);
			label.setBackground(sqlForm.getBackground());
			label.setText("No exported elements found.");
			label.setImage(getShell().getDisplay().getSystemImage(SWT.ICON_WARNING));
			// With nothing generated, the page completes without a file check and the file and
			// radio controls are disabled.
			setPageComplete(true);
			setBottomPanelEnabled(false);
		}
		
		// Runs after the bottom panel's enabled state is set; a failing file check here replaces
		// the generator error message with the file error.
		validate();
		// Relayouts the whole shell recursively so the newly created canvas or label gets a size.
		getShell().layout(true, true);

	}

	/**
	 * Adds a header label with the element's comment and node image, followed by a horizontal
	 * panel with an optional warning icon and the statement text.
	 */
	private void createStatementComponent(IFigure contents, SQLStatement stmt) {
		String elementName = DBSyncHelper.getElementComment(stmt.getSyncNode());
		Image image = stmt.getSyncNode().getImage();
		org.eclipse.draw2d.Label label = new org.eclipse.draw2d.Label(elementName, image);
		label.setLabelAlignment(PositionConstants.LEFT);
		contents.add(label);
		
		Figure panel = new Panel();
		FlowLayout layout = new FlowLayout(true);
		panel.setLayoutManager(layout);
		contents.add(panel);
		
		org.eclipse.draw2d.Label sqlText = new org.eclipse.draw2d.Label();
		sqlText.setLabelAlignment(PositionConstants.LEFT);
		StringBuffer buf = new StringBuffer();

		// On failure the statement's update text is not shown; instead the error lines and then
		// the stack trace are shown in red, each prefixed with "-- ". For example, an error "a\nb"
		// becomes "-- a\n-- b\n". StringUtils.split drops empty tokens, so blank lines disappear.
		if (stmt.getException() != null || stmt.getError() != null) {
			sqlText.setForegroundColor(ColorConstants.red);
			org.eclipse.draw2d.Label warnIcon = new org.eclipse.draw2d.Label();
			warnIcon.setLabelAlignment(PositionConstants.RIGHT);
			warnIcon.setIcon(getShell().getDisplay().getSystemImage(SWT.ICON_WARNING));
			panel.add(warnIcon);
			
			if (stmt.getError() != null) {
				String[] ss = StringUtils.split(stmt.getError(), "\n");
				for (String row : ss) {
					buf.append("-- " + row + "\n");
				}
			}
			
			if (stmt.getException() != null) {
				String[] ss = StringUtils.split(ExceptionUtils
						.getStackTrace(stmt.getException()), "\n");
				for (String row : ss) {
					buf.append("-- " + row + "\n");
				}
			}
		} else {
			buf.append(stmt.getUpdate());
		}
		sqlText.setText(buf.toString());
		panel.add(sqlText);
		
		panel.setBorder(ITEM_BORDER);
	}

	/**
	 * File checks run only when statements exist and the script will be saved, that is, in DDL
	 * mode or when "Execute Only" is not selected. Each failed check returns early, leaving the
	 * page incomplete and the flags and targetFile unchanged.
	 */
	private void validate() {
		// Validate file
		if (sqlList != null && !sqlList.isEmpty()) {
			if (syncModel.isDDLMode() || !executeOnlyButton.getSelection()) {
				String fileName = targetFileText.getText();
				if (StringUtils.isBlank(fileName)) {
					setErrorMessage("Insert a valid file name to save the generated SQL script.");
					setPageComplete(false);
					return;
				}
				
				// The script goes under DBScripts in the project. A name without a dot gets .sql
				// appended, so "x" becomes DBScripts/x.sql, while "x.txt" is kept as typed.
				IPath relativePath = new Path("DBScripts/" + fileName);
				if (!StringUtils.contains(fileName, ".")) {
					relativePath = relativePath.addFileExtension("sql");
				}
				IPath resourcePath = project.getFullPath().append(relativePath);
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IStatus result = workspace.validatePath(resourcePath.toString(),
						IResource.FILE);
				if (!result.isOK()) {
					setErrorMessage(result.getMessage());
					setPageComplete(false);
					return;
				}
				
				IFile file = project.getFile(relativePath);
				// An existing file blocks completion, so a script is never saved over one already
				// in the project.
				if (file.exists()) {
					setErrorMessage("An SQL script with the same name is already present into the project.");
					setPageComplete(false);
					return;
				}
			}
	
			// Generator errors do not block completion; they only keep the error message shown.
			if (sqlErrorsOccurred) {
				setErrorMessage(ERROR_OCCURRED);
			} else {
				setMessage(null);
				setErrorMessage(null);
			}
			setPageComplete(true);
			
			if (!syncModel.isDDLMode()) {
				executeScript = executeButton.getSelection()
						|| executeOnlyButton.getSelection();
				saveScript = executeButton.getSelection()
						|| saveOnlyButton.getSelection();		
			}
			// With "Execute Only" selected, saveScript is false, so the file field is disabled.
			targetFileText.setEditable(syncModel.isDDLMode() || saveScript);
			targetFileText.setEnabled(syncModel.isDDLMode() || saveScript);
			targetFile = targetFileText.getText();
		} else {
			// With no statements there is nothing to check, so the page is simply complete.
			setMessage(null);
			setErrorMessage(null);
			setPageComplete(true);
		}
	}

	/**
	 * Disposes every child of the composite, so the next updateForm starts from an empty sqlForm.
	 */
	private void removeAllChildren(Composite composite) {
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (!children[i].isDisposed()) {
				children[i].dispose();
			}
		}
	}
	
	/**
	 * The radio buttons are touched only outside DDL mode because they are null in DDL mode.
	 */
	public void setBottomPanelEnabled(boolean enabled) {
		targetFileText.setEditable(enabled);
		targetFileText.setEnabled(enabled);

		if (!syncModel.isDDLMode()) {
			executeButton.setEnabled(enabled);
			executeOnlyButton.setEnabled(enabled);
			saveOnlyButton.setEnabled(enabled);
		}
	}

	/**
	 * Walks the control tree depth-first, setting the font on each control.
	 */
	private static void applyFont(Control control, Font font) {
		control.setFont(font);
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				applyFont(children[i], font);
			}
		}
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// The SQL is regenerated each time the page becomes visible, so changes made on
			// earlier pages are picked up.
			updatePage();
		}
		setPageComplete(visible);
		super.setVisible(visible);
	}

	public List<SQLStatement> getSQLList() {
		return sqlList;
	}
	
	/**
	 * Returns the flag from the last successful validate; in DDL mode it is never set and stays
	 * false.
	 */
	public boolean executeSQL() {
		return executeScript;
	}

	/**
	 * DDL mode always saves; otherwise the result follows the last successful validate.
	 */
	public boolean saveSQL() {
		if (syncModel.isDDLMode() || saveScript) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Null if validate has never got past the file checks, for example when no statements were
	 * generated.
	 */
	public String getTargetFile() {
		return targetFile;
	}
}
