/*
 * UI job that builds a DDL model from a database and a set of model elements, then opens the DDL
 * wizard for it. It stops with a cancel status when the database has no metadata. Any exception
 * during model building or the dialog is shown in an exception dialog, logged, and turned into a
 * cancel status.
 */
package com.cyderex.ide.ui.dbsync.jobs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncPlugin;
import com.cyderex.ide.ui.dbsync.ModelFactory;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.wizards.DDLWizard;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class DDLJob extends UIJob {

	private IProject project;
	private IDatabase db;
	private Set<IMFElement> elements;
	private boolean ignoreSchema;

	public DDLJob(IProject project,IDatabase db,Set<IMFElement> elements,boolean ignoreSchema){
		super("SQL Generator");
		this.project = project;
		this.db = db;
		this.elements = elements;
		this.ignoreSchema = ignoreSchema;
	}

	@Override
	public IStatus runInUIThread(IProgressMonitor monitor) {

		try {	
			
			// Without database metadata there is nothing to generate, so the job cancels without
			// any UI.
			if(db.getDBMetaData()==null){
				return  Status.CANCEL_STATUS;
			}
			
			// The ignoreSchema flag is passed to the factory, which controls whether the model it
			// builds uses schemas.
			ModelFactory modelGenerator = new ModelFactory(db,elements,ignoreSchema);
			final DBSyncModel ddlModel = modelGenerator.createDDLModel();

			final DDLWizard wizard = 
				new DDLWizard(project,ddlModel);
			final IStructuredSelection selection = new StructuredSelection(db);
			wizard.init(PlatformUI.getWorkbench(), selection);

			// Every button is created as non-default, and the shell's default button is cleared
			// after create(), so pressing Enter in a wizard field presses no dialog button.
			final WizardDialog dialog = new WizardDialog(getDisplay().getActiveShell(), wizard) {
				@Override
				protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
					return super.createButton(parent, id, label, false);
				}
			};
			dialog.setMinimumPageSize(800, 600);
			dialog.create();
			dialog.getShell().setDefaultButton(null);
			dialog.open();
			
		} catch (final Exception e) {
			try{
				Display display = getDisplay();
				if(display!=null && !display.isDisposed()){
					// The error dialog is posted with asyncExec, and any failure while posting it
					// is swallowed so the error is still logged below.
					display.asyncExec(new Runnable() {
						public void run() {
							ExceptionDialog.openException(Workbenches.getActiveShell(),
									Constants.DDL_ERROR_MSG,
							"An exception occurred generating DDL for the selected database",
							e);
						}
					});
				}
			}catch(Throwable t){
			}
			Logs.logError(e,Constants.DDL_ERROR_MSG,DBSyncPlugin.getDefault().getBundle());
			return  Status.CANCEL_STATUS;
		}
		return Status.OK_STATUS;
	}
}
