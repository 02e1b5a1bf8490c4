/*
 * Runs SQL script files chosen in the workbench against a database defined in a project's model.
 * run takes the structured selection stored by selectionChanged and resolves one target project,
 * asking through a single-choice dialog when the files belong to zero or several accepted
 * projects. It loads that project's databases from its model file and offers to save dirty editors
 * open on the scripts. A dialog then lets the user pick the database, reorder the scripts, set the
 * statement separator and toggle the options. After a confirmation it schedules an execution job,
 * either alone or chained with database refresh and metadata jobs. A static map remembers the last
 * project, database, separator and options so both dialogs can preselect them next time.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.jobs.JobsSchedulerThread;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.jobs.AppendDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.ExecuteSQLJob;
import com.cyderex.ide.ui.jobs.FixDatabaseMetaDataJob;
import com.cyderex.ide.ui.jobs.RefreshDatabaseJob;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.model.WorkbenchPartLabelProvider;

/**
 * Executes the selected SQL files on a database of a web project. When the
 * project is not provided as from the context selection, a choose web project
 * dialog is prompted to the developer, and then the target database is
 * selected, after which the SQL is executed.
 */
public class ExecuteSQLFileAction implements IObjectActionDelegate {
    /**
     * Set by selectionChanged and read by run, which clears it in its finally block; a run without
     * a fresh selection notification returns at once.
     */
    private ISelection fSelection;

    /**
     * Single-choice list of candidate projects; its result holds at most one project, which
     * getProject reads back with getFirstResult after OK.
     */
    private class SelectProjectDialog extends SelectionStatusDialog {
        private List<IProject> projects;
        private TableViewer projectViewer;

        public SelectProjectDialog(Shell parentShell,
                List<IProject> projects) {
            super(parentShell);
            setTitle("Execute SQL");
            setShellStyle(getShellStyle() | SWT.RESIZE);
            // The list is used as the viewer input as given.
            this.projects = projects;
            setHelpAvailable(false);
        }

        @Override
        public void create() {
            super.create();
            getShell().setMinimumSize(300, 300);
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite comp = (Composite) super.createDialogArea(parent);
            comp.setLayout(new GridLayout());
            Label label = DialogUtils.createLabel(comp,
                    "Select the target Web Project:", SWT.NONE);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            label.setLayoutData(gd);

            Table dbTable = DialogUtils.createTable(comp, SWT.SINGLE
                    | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
            gd = new GridData(GridData.FILL_BOTH);
            dbTable.setLayoutData(gd);
            dbTable.setHeaderVisible(false);

            TableColumn col = new TableColumn(dbTable, SWT.NONE);
            col.setResizable(true);
            col.setWidth(200);

            projectViewer = new TableViewer(dbTable);
            projectViewer.setLabelProvider(new WorkbenchLabelProvider());
            projectViewer.setContentProvider(new ArrayContentProvider());
            // Double-clicking a row stores it as the result and closes the dialog as if OK were
            // pressed.
            projectViewer.addDoubleClickListener(new IDoubleClickListener() {
                public void doubleClick(DoubleClickEvent event) {
                    computeResult();
                    okPressed();
                }
            });

            // Select first Item or last item that selected
            projectViewer.setInput(projects);
            // Preselection rule: a lone project is always selected; otherwise the project whose
            // name matches the remembered "projectName" is chosen, and with no match nothing is
            // selected.
            IProject project = null;
            if (projects.size() == 1) {
                project = projects.get(0);
            } else if (!lastContext.isEmpty()) {
                String projectName = lastContext.get("projectName"); //$NON-NLS-1$
                for (IProject p : projects) {
                    if (p.getName().equals(projectName)) {
                        project = p;
                        break;
                    }
                }
            }
            if (project != null) {
                projectViewer.setSelection(new StructuredSelection(project));
            }

            return comp;
        }

        /**
         * Reads the first selected project; with no selection it returns without setting a result.
         * A chosen name is stored in the shared context so the next dialog preselects it.
         */
        protected void computeResult() {
            List<IProject> result = new ArrayList<IProject>();
            IProject project = (IProject) ((IStructuredSelection) projectViewer.getSelection()).getFirstElement();
            if (project == null) {
                return;
            }
            result.add(project);
            lastContext.put("projectName", project.getName()); //$NON-NLS-1$
            setResult(result);
        }
    }

    /**
     * Modal dialog whose public fields db, sqlFiles, statementSeparator, transactionEnabled and
     * refreshMetadata are read by run after it closes; sqlFiles is replaced when scripts are
     * reordered.
     */
    private class ExecuteSQLFileDialog extends TitleAreaDialog {

        public List<IFile> sqlFiles;

        public List<IDatabase> dbs;

        public IDatabase db;

        public String statementSeparator;

        public boolean transactionEnabled = true;

        public boolean refreshMetadata = true;

        /**
         * Passed in by run; decides whether the refresh option can be changed.
         */
        private boolean isProjectOpen;

        private TableViewer dbViewer;

        private TableViewer sqlViewer;

        private Button upButton;

        private Button downButton;

        public ExecuteSQLFileDialog(Shell parentShell, List<IDatabase> dbs,
                List<IFile> sqlFiles, boolean isProjectOpen) {
            super(parentShell);
            this.dbs = dbs;
            this.sqlFiles = sqlFiles;
            // Chooses the initial database: the only one when there is one, else the one whose
            // "@id" attribute equals the remembered "db" value; otherwise db stays null and
            // validate will block OK.
            if (dbs.size() == 1) {
                db = dbs.get(0);
            } else if (!lastContext.isEmpty()) {
                String dbId = lastContext.get("db"); //$NON-NLS-1$
                for (IDatabase database : dbs) {
                    if (database.valueOf("@id").equals(dbId)) { //$NON-NLS-1$
                        db = database;
                        break;
                    }
                }
            }
            // Options are restored only from a non-empty context. Any value other than the string
            // "false", including a missing key, leaves an option enabled; for example a context
            // holding only transactionEnabled=false gives transactions off and refresh on.
            if (!lastContext.isEmpty()) {
                transactionEnabled =
                        !"false".equals(lastContext.get("transactionEnabled")); //$NON-NLS-1$//$NON-NLS-2$
                statementSeparator = lastContext.get("statementSeparator"); //$NON-NLS-1$
                refreshMetadata =
                        !"false".equals(lastContext.get("refreshMetadata")); //$NON-NLS-1$//$NON-NLS-2$
            }
            // A blank or missing remembered separator falls back to a semicolon, so the field
            // never starts empty.
            if (StringUtils.isBlank(statementSeparator)) {
                statementSeparator = ";"; //$NON-NLS-1$
            }
            this.isProjectOpen = isProjectOpen;
            setHelpAvailable(true);
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            PlatformUI.getWorkbench().getHelpSystem().setHelp(newShell,
                    "com.cyderex.ide.ui.ExecuteSQLScriptDialog");
        }

        @Override
        public void create() {
            // The style must be set before super.create, which builds the shell with it.
            setShellStyle(getShellStyle() | SWT.RESIZE | SWT.APPLICATION_MODAL);
            super.create();
            getShell().setText("Execute SQL");
            getShell().setMinimumSize(400, 400);
            // The initial size is applied after the minimum, so the dialog opens at 600 by 700 but
            // can shrink to 400 by 400.
            getShell().setSize(600, 700);
            setTitle("Execute SQL");
            setMessage("Execute one or more SQL scripts on a specified database.");
            setTitleImage(WebMLImages.EXEC_SQL_WIZBAN.get());
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);

            final Composite mainComp =
                    DialogUtils.createComposite(area, SWT.NONE);
            mainComp.setLayout(new GridLayout());
            GridDataFactory.fillDefaults().grab(true, true)
                    .applyTo(mainComp);

            // The database list, the script list and the separator and option controls are stacked
            // in one column in this order.
            createDatabaseSection(mainComp);
            createSQLSection(mainComp);
            createBottomSection(mainComp);

            applyDialogFont(mainComp);

            return area;
        }

        private void createDatabaseSection(Composite parent) {
            Composite comp = DialogUtils.createComposite(parent, SWT.NONE);
            comp.setLayout(new GridLayout(2, false));
            GridDataFactory.fillDefaults().grab(true, true).applyTo(
                    comp);

            // Database list
            Label label = DialogUtils.createLabel(comp,
                    "Select the target database:", SWT.NONE);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = 2;
            label.setLayoutData(gd);

            Table dbTable = DialogUtils.createTable(comp, SWT.SINGLE
                    | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

            TableColumn col = new TableColumn(dbTable, SWT.NONE);
            col.setResizable(true);
            col.setWidth(convertWidthInCharsToPixels(80));
            dbTable.setHeaderVisible(false);

            GridDataFactory.fillDefaults().grab(true, true).applyTo(
                    dbTable);

            dbViewer = new TableViewer(dbTable);
            dbViewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
            dbViewer.setContentProvider(new ArrayContentProvider());

            dbViewer.setInput(dbs);
            // Shows the database chosen in the constructor; the listener below is added
            // afterwards, so this initial selection does not run validate.
            if (db != null) {
                dbViewer.setSelection(new StructuredSelection(db));
            }

            // Every selection change copies the first selected database into db and revalidates,
            // so clearing the selection shows the error message at once.
            dbViewer.addSelectionChangedListener(new ISelectionChangedListener() {

                public void selectionChanged(SelectionChangedEvent event) {
                    db =
                            (IDatabase) ((IStructuredSelection) dbViewer.getSelection()).getFirstElement();
                    validate();
                }
            });
        }

        /**
         * OK closes the dialog only when a database is selected and the separator is not blank;
         * Cancel is unaffected.
         */
        @Override
        protected void okPressed() {
            if (validate()) {
                super.okPressed();
            }
        }

        private void createSQLSection(Composite parent) {
            Composite comp = DialogUtils.createComposite(parent, SWT.NONE);
            GridDataFactory.fillDefaults().grab(true, true).applyTo(
                    comp);

            comp.setLayout(new GridLayout(2, false));

            Label label = DialogUtils.createLabel(comp,
                    "SQL Scripts to execute: ", SWT.NONE);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = 2;
            label.setLayoutData(gd);

            Table sqlTable = DialogUtils.createTable(comp, SWT.SINGLE
                    | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);

            TableColumn col = new TableColumn(sqlTable, SWT.NONE);
            col.setResizable(true);
            col.setWidth(convertWidthInCharsToPixels(80));
            sqlTable.setHeaderVisible(false);

            GridDataFactory.fillDefaults().grab(true, true).applyTo(
                    sqlTable);

            sqlViewer = new TableViewer(sqlTable);
            sqlViewer.setLabelProvider(new WorkbenchLabelProvider());
            sqlViewer.setContentProvider(new ArrayContentProvider());

            sqlViewer.setInput(sqlFiles);
            // The move buttons start disabled and are re-evaluated whenever the script selection
            // changes.
            sqlViewer.addSelectionChangedListener(new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    updateMoveButtons(upButton, downButton);
                }
            });

            Composite rightPanel = DialogUtils.createComposite(comp, SWT.NONE);
            GridDataFactory.fillDefaults().span(0, 0)
                    .align(SWT.BEGINNING, SWT.BEGINNING).applyTo(rightPanel);
            rightPanel.setLayout(new GridLayout());
            upButton = DialogUtils.createButton(rightPanel, "Up");
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.verticalAlignment = SWT.BEGINNING;
            upButton.setLayoutData(gd);
            upButton.setEnabled(false);
            upButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    shiftElements(true);
                }
            });

            downButton = DialogUtils.createButton(rightPanel, "Down");
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.verticalAlignment = SWT.BEGINNING;
            downButton.setLayoutData(gd);
            downButton.setEnabled(false);
            downButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    shiftElements(false);
                }
            });
        }

        private void createBottomSection(Composite parent) {
            Composite sepComp = new Composite(parent, SWT.NONE);
            sepComp.setLayout(new GridLayout(2, false));
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalAlignment = SWT.BEGINNING;
            gd.minimumWidth = 200;
            sepComp.setLayoutData(gd);

            final Text stmtSep =
                    DialogUtils.createStringField(sepComp,
                            "Statement Separator:");
            // The text is filled before the listener is attached, so setting the initial value
            // does not trigger validation.
            stmtSep.setText(statementSeparator);
            stmtSep.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    // The separator is read and validated on each text change.
                    statementSeparator = stmtSep.getText();
                    validate();
                }
            });

            Composite checkComp = new Composite(parent, SWT.NONE);
            checkComp.setLayout(new GridLayout(2, false));
            final Button transactionCheck =
                    new Button(checkComp, SWT.CHECK | SWT.FLAT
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
            // Setting the check state here does not fire the listener; the field already holds the
            // same value.
            transactionCheck.setSelection(transactionEnabled);

            final Button refreshMetadataCheck =
                    new Button(checkComp, SWT.CHECK | SWT.FLAT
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
            // When the project model is not loaded the box is greyed out, and run also ignores
            // refreshMetadata in that case.
            refreshMetadataCheck.setEnabled(isProjectOpen);
        }

        /**
         * Moves the selected script one place up when shiftDirection is true, otherwise down, by
         * swapping it with its neighbour in a copy of the list. The up pass walks indices 1 to
         * n-1; the down pass walks n-2 down to 0. With [a, b, c] and b selected, up gives [b, a,
         * c] and down gives [a, c, b]. The new list becomes both the viewer input and sqlFiles, so
         * run executes scripts in the displayed order.
         */
        private void shiftElements(boolean shiftDirection) {
            List<IFile> elems = (List<IFile>) sqlViewer.getInput();
            List<IFile> newElems = Lists.newArrayList(elems);
            Set<Object> selectedElements =
                    Sets.newHashSet(((IStructuredSelection) sqlViewer.getSelection()).toList());
            // The table's item count is used as the list size; the loops index both lists with it.
            int n = sqlViewer.getTable().getItemCount();
            for (int i = 1; i < n; i++) {
                if (shiftDirection) {
                    IFile elem = newElems.get(i);
                    if (selectedElements.contains(elem)) {
                        IFile elem2 = newElems.get(i - 1);
                        newElems.set(i - 1, elem);
                        newElems.set(i, elem2);
                    }
                } else {
                    IFile elem = newElems.get(n - i - 1);
                    if (selectedElements.contains(elem)) {
                        IFile elem2 = newElems.get(n - i);
                        newElems.set(n - i, elem);
                        newElems.set(n - i - 1, elem2);
                    }
                }
            }
            sqlViewer.setInput(newElems);
            this.sqlFiles = newElems;
            // Buttons are refreshed because the moved script may now be first or last.
            updateMoveButtons(upButton, downButton);
        }

        /**
         * Up is disabled when the first row is selected and Down when the last row is; with an
         * empty selection both are off. For three rows with row 0 selected, Up is off and Down is
         * on.
         */
        private void updateMoveButtons(Button upButton,
                Button downButton) {
            IStructuredSelection selection =
                    (IStructuredSelection) sqlViewer.getSelection();
            if (selection.size() > 0) {
                upButton.setEnabled(!selection.toList().contains(
                        sqlViewer.getElementAt(0)));
                downButton.setEnabled(!selection.toList().contains(
                        sqlViewer.getElementAt(
                                sqlViewer.getTable().getItemCount() - 1)));
            } else {
                upButton.setEnabled(false);
                downButton.setEnabled(false);
            }
        }

        /**
         * Clears any previous message, then checks the database before the separator, so only the
         * first problem is shown. The result gates okPressed.
         */
        private boolean validate() {
            setErrorMessage(null);
            if (db == null) {
                setErrorMessage("Select one of the available database");
                return false;
            }
            if (StringUtils.isBlank(statementSeparator)) {
                setErrorMessage("Insert a valid statement separator (e.g. ';')");
                return false;
            }
            return true;
        }
    }

    /**
     * Shared by every instance of the action and both dialogs, held only in memory. Keys used:
     * projectName, db, transactionEnabled, refreshMetadata and statementSeparator.
     */
    private static Map<String, String> lastContext =
            new HashMap<String, String>();

    public ExecuteSQLFileAction() {
        super();
    }

    /**
     * @see IActionDelegate#setActivePart(IAction, IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    }

    /**
     * @see IActionDelegate#run(IAction)
     */
    @SuppressWarnings("unchecked")
    public void run(IAction action) {
        try {
            // Any selection that is not structured, including null, makes the action do nothing.
            if (!(fSelection instanceof IStructuredSelection)) {
                return;
            }
            // The selected elements are treated as files; this list is sorted and handed to the
            // dialog.
            List<IFile> sqlFiles =
                    ((IStructuredSelection) fSelection).toList();
            // Null when no accepted project exists or the project dialog was cancelled.
            IProject project = getProject(sqlFiles);
            if (project == null) {
                return;
            }
            // Computed once here and used both for the refresh checkbox and for choosing which
            // jobs to schedule.
            boolean isProjectOpen = isProjectOpen(project);
            List<IDatabase> dbs = getDatabases(project);
            // Null covers a project without the model file or a model that could not be obtained.
            if (dbs == null || dbs.size() == 0) {
                MessageDialog.openInformation(Workbenches.getActiveShell(),
                        "Execute SQL",
                        "There are no available databases into the '"
                                + project.getName() + "' project");
                return;
            }

            // Save dirty editor if possible.
            if (saveDirtyEditors(sqlFiles) == false) {
                return;
            }

            // Case-insensitive sort by file name gives the initial order in the dialog; for
            // example b.sql, A.sql, c.sql become A.sql, b.sql, c.sql. The user can still reorder
            // afterwards.
            Collections.sort(sqlFiles, new Comparator<IFile>() {
                public int compare(IFile o1, IFile o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });

            // Open the dialog to choose the target database
            ExecuteSQLFileDialog dialog =
                    new ExecuteSQLFileDialog(Workbenches.getActiveShell(),
                            dbs, sqlFiles, isProjectOpen);
            dialog.open();
            // Closing the dialog by the window frame also yields CANCEL.
            if (dialog.getReturnCode() == Window.CANCEL) {
                return;
            }
            String message = "The selected SQL script ";
            // The wording switches to the plural for more than one script.
            message += sqlFiles.size() > 1 ? "files are" : "file is";
            message += " going to be executed.\nContinue ?";
            if (MessageDialog.openConfirm(Workbenches.getActiveShell(),
                    "Execute SQL", message) == false) {
                return;
            }

            // These values come from the dialog's fields, which remain readable after its widgets
            // are disposed.
            IDatabase db = dialog.db;
            boolean transactionEnabled = dialog.transactionEnabled;
            String statementSeparator = dialog.statementSeparator;
            boolean refreshMetadata = dialog.refreshMetadata;

            // paths and encodings are parallel lists with one entry per script, in the dialog's
            // final order. A failure resolving a canonical path reaches the outer catch.
            List<String> paths = new ArrayList<String>();
            List<String> encodings = new ArrayList<String>();
            for (IFile file : dialog.sqlFiles) {
                paths.add(file.getLocation().toFile().getCanonicalPath());
                String charset = null;
                // A charset that cannot be read is recorded as null instead of stopping the run.
                try {
                    charset = file.getCharset();
                } catch (CoreException e) {
                }
                encodings.add(charset);
            }
            // Choices are remembered only after the user confirms, so a cancelled run leaves the
            // previous context intact.
            lastContext.put("transactionEnabled", Boolean.toString(transactionEnabled)); //$NON-NLS-1$
            lastContext.put("refreshMetadata", Boolean.toString(refreshMetadata)); //$NON-NLS-1$
            lastContext.put("statementSeparator", statementSeparator); //$NON-NLS-1$
            lastContext.put("db", db.valueOf("@id"));

            Job executeSQLJob = new ExecuteSQLJob(project, db,
                    paths, encodings, statementSeparator, transactionEnabled);
            // Both the user option and a loaded project model are required. The database type is
            // looked up by the "@type" attribute, and the jobs go to the scheduler thread in the
            // order execute, refresh, append metadata, fix metadata.
            if (refreshMetadata && isProjectOpen) {
                IDBType dbType =
                        DBPlugin.getDefault().getDBConfig().getDBTypeByName(
                                db.valueOf("@type"));
                List<Job> jobs = new ArrayList<Job>();
                jobs.add(executeSQLJob);
                jobs.add(new RefreshDatabaseJob(project, db,
                        dbType));
                jobs.add(new AppendDatabaseMetaDataJob(project,
                        db, false));
                jobs.add(new FixDatabaseMetaDataJob(db));
                JobsSchedulerThread scheduler = new JobsSchedulerThread(jobs);
                scheduler.start();
            } else {
                // Without refresh only the execution job is scheduled.
                executeSQLJob.schedule();
            }
        } catch (Throwable e) {
            ExceptionDialog.openException(Workbenches.getActiveShell(),
                    "Error Executing SQL",
                    "An error occurred executing SQL files", e);
        } finally {
            // Clears the stored selection whatever the outcome.
            fSelection = null;
        }

    }

    /**
     * @see IActionDelegate#selectionChanged(IAction, ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        fSelection = selection;
    }

    /**
     * Collects the distinct accepted projects of the selected files; exactly one is returned
     * without asking. If none of the files belongs to an accepted project, every accepted
     * workspace project becomes a candidate. Otherwise the user picks one; for files from two
     * accepted projects P and Q the dialog lists P and Q. A single workspace candidate is still
     * shown in the dialog, preselected.
     */
    private IProject getProject(List<IFile> sqlFiles)
            throws CoreException {
        List<IProject> projects = new ArrayList<IProject>();
        for (IFile file : sqlFiles) {
            IProject p = file.getProject();
            if (acceptProject(p) && !projects.contains(p)) {
                projects.add(p);
            }
        }
        if (projects.size() == 1) {
            return projects.get(0);
        }
        if (projects.isEmpty()) {
            for (IProject p : Workspaces.getRoot().getProjects()) {
                if (acceptProject(p)) {
                    projects.add(p);
                }
            }
        }
        if (projects.isEmpty()) {
            MessageDialog.openInformation(Workbenches.getActiveShell(),
                    "Execute SQL",
                    "There are no available web projects into the current workspace.");
            return null;
        }
        SelectProjectDialog dialog =
                new SelectProjectDialog(Workbenches.getActiveShell(), projects);
        if (dialog.open() == SelectProjectDialog.OK) {
            return (IProject) dialog.getFirstResult();
        }
        return null;
    }

    /**
     * Accepts a project having the generic web or generic data service nature.
     */
    private boolean acceptProject(IProject project) {
        if (!CydeRexNatures.isGenericWebProject(project)
                && !CydeRexNatures.isGenericDataServiceProject(project)) {
            return false;
        }
        return true;
    }

    /**
     * Looks for the model file at the project root, preferring the model already loaded by the
     * plugin and otherwise reading it from disk with the registered persister. Returns the
     * Database elements under the domain model, or null when there is no file or no model.
     */
    private List<IDatabase> getDatabases(IProject project)
            throws CoreException, MFException {
        if (project == null) {
            return null;
        }
        IFile modelFile = project.getFile("Model.wr");
        if (!modelFile.exists()) {
            return null;
        }
        IMFRootElement model = MFPlugin.getDefault().getModel(modelFile);
        if (model == null) {
            model =
                    MFRegistry.getModelPersister("webml").readModel(modelFile,
                            null).rootElement;
        }
        if (model == null) {
            return null;
        }
        return model.selectElements("/WebProject/DomainModel/db:Database");
    }

    /**
     * True only when the plugin currently holds a loaded model for the project; unlike
     * getDatabases this never reads the model from disk.
     */
    private boolean isProjectOpen(IProject project) {
        if (project == null) {
            return false;
        }
        IFile modelFile = project.getFile("Model.wr");
        if (!modelFile.exists()) {
            return false;
        }
        IMFRootElement model = MFPlugin.getDefault().getModel(modelFile);
        if (model == null) {
            return false;
        }
        return true;
    }

    /**
     * Save dirty editors of given resources.
     * 
     * @param sqlFiles
     *            The resources whose dirty editors may be saved.
     * @return <code>false</code> if the operation is canceled.
     */
    protected boolean saveDirtyEditors(List<IFile> sqlFiles) {
        // Any exception or error while collecting or saving editors is treated as not cancelled,
        // so execution still proceeds; only a cancel from the save dialog returns false.
        try {
            return doSaveDirtyEditors(sqlFiles);
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Finds dirty editors on the scripts and asks which to save; null from getEditorsToSave means
     * cancel. Only editors the user kept checked are saved, inside a busy indicator. With no dirty
     * editors it returns true without opening a dialog.
     */
    protected boolean doSaveDirtyEditors(List<IFile> sqlFiles) {
        final List<IEditorPart> dirtyEditors = getDirtyEditors(sqlFiles);
        final List<IEditorPart> saveEditors = getEditorsToSave(dirtyEditors);
        if (saveEditors == null) {
            return false;
        }
        BusyIndicator.showWhile(Workbenches.getActiveShell().getDisplay(),
                new Runnable() {
                    public void run() {

                        Iterator<IEditorPart> iter = dirtyEditors.iterator();
                        while (iter.hasNext()) {
                            IEditorPart editor = iter.next();
                            if (saveEditors.contains(editor)) {
                                editor.doSave(new NullProgressMonitor());
                            }
                        }
                    }
                });
        return true;
    }

    /**
     * Scans every page of every workbench window and keeps dirty editors whose input resolves to
     * one of the selected files; a file dirty in two pages yields two entries.
     */
    private List<IEditorPart> getDirtyEditors(List<IFile> sqlFiles) {
        List<IEditorPart> dirtyEditors = new ArrayList<IEditorPart>(0);
        IWorkbenchWindow[] windows =
                PlatformUI.getWorkbench().getWorkbenchWindows();
        for (int i = 0; i < windows.length; i++) {
            IWorkbenchPage[] pages = windows[i].getPages();
            for (int j = 0; j < pages.length; j++) {
                IWorkbenchPage page = pages[j];
                IEditorPart[] editors = page.getDirtyEditors();
                for (int k = 0; k < editors.length; k++) {
                    IEditorPart editor = editors[k];
                    IFile inputFile =
                            ResourceUtil.getFile(editor.getEditorInput());
                    if (inputFile != null && sqlFiles.contains(inputFile)) {
                        dirtyEditors.add(editor);
                    }
                }
            }
        }
        return dirtyEditors;
    }

    /**
     * Returns an empty list when nothing is dirty, null when the dialog is cancelled, and
     * otherwise the checked editors. Each file is offered once through its first dirty editor, and
     * all are initially checked.
     */
    private List<IEditorPart> getEditorsToSave(
            List<IEditorPart> dirtyEditors) {

        // There are no resource to save .
        if (dirtyEditors.isEmpty()) {
            return new ArrayList<IEditorPart>(0);
        }

        List<IEditorPart> saveEditors = new ArrayList<IEditorPart>(0);
        List<IFile> dirtyInputs = new ArrayList<IFile>(0);
        Iterator<IEditorPart> iter = dirtyEditors.iterator();
        while (iter.hasNext()) {
            IEditorPart editor = iter.next();
            IFile inputFile = ResourceUtil.getFile(editor.getEditorInput());
            // Deduplicates by input file, so further editors on an already listed file are neither
            // shown nor saved.
            if (inputFile != null && !dirtyInputs.contains(inputFile)) {
                dirtyInputs.add(inputFile);
                saveEditors.add(editor);
            }
        }

        AdaptableList input = new AdaptableList(saveEditors);
        ListSelectionDialog dlg =
                new ListSelectionDialog(Workbenches.getActiveShell(), input,
                        new WorkbenchContentProvider(),
                        new WorkbenchPartLabelProvider(),
                        "Select the resources to save:");
        dlg.setInitialSelections(saveEditors.toArray(new Object[saveEditors.size()]));
        dlg.setTitle("Save Resources");
        int result = dlg.open();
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

}
