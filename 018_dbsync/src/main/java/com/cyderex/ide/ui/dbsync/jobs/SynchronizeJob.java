/*
 * UI job that compares a database with selected model elements and opens the synchronization
 * wizard when they differ. If the database has no usable default schema, the user is first asked
 * to pick one. The choice is applied through the edit domain's command stack, or the job ends if
 * the user cancels. A null model or a model without changes also ends the job, the latter with an
 * information message. Errors are shown in an exception dialog and logged.
 */
package com.cyderex.ide.ui.dbsync.jobs;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFEditDomain;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.ISchema;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncPlugin;
import com.cyderex.ide.ui.dbsync.ModelFactory;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizeWizard;
import com.cyderex.ide.ui.dialogs.SchemaSelectionDialog;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class SynchronizeJob extends UIJob {

	private IProject project;
	private IDatabase db;
	private Set<IMFElement> elements;


	public SynchronizeJob(IProject project,IDatabase db, Set<IMFElement>elements) {
		super("Database Synchronizer");
		this.project = project;
		this.db = db;
		this.elements = elements;
	}

	@Override
	public IStatus runInUIThread(IProgressMonitor monitor) {

		try {	
			
			if(db.getDBMetaData()==null){
				return  Status.CANCEL_STATUS;
			}
			
			final Display display = getDisplay();
			// A one-element array lets the Runnable report a cancel back to this method, since
			// captured locals must be final.
			final boolean[] goOn = new boolean[1];
			goOn[0] = true;
			if(!checkDefaultSchema()){
				// syncExec blocks until the schema dialog closes, so goOn is settled before it is
				// read.
				display.syncExec(new Runnable(){
					public void run() {
						List<ISchema> schemas = DomainModelHelper.getSchemas(db);
						SchemaSelectionDialog schemaDialog = 
							new SchemaSelectionDialog(display.getActiveShell(), 
									schemas, true);
						int result = schemaDialog.open();
						// Any result other than CANCEL continues. If no schema was selected, the
						// database is left unchanged but synchronization still goes on.
						if(result!=SchemaSelectionDialog.CANCEL){
							ISchema schema = (ISchema)schemaDialog.getFirstResult();
							if (schema!=null) {
								// The schema is set through a command on the edit domain's stack;
								// without an edit domain, no schema is set and the job continues.
								SetAttributeCommand cmd = new SetAttributeCommand(
										db,
										"schema",
										schema.valueOf("@name"), 
										db.getModelId(), 
										null);	
								MFEditDomain editDomain = MFUIPlugin.getDefault().getEditDomain(db);
								if (editDomain!=null) {
									editDomain.getCommandStack().execute(cmd);		
								}			
							}
						}else{
							goOn[0] = false;
						}
					}
				});
				if(!goOn[0]){
					return  Status.CANCEL_STATUS;	
				}
			}
			
			ModelFactory modelGenerator = new ModelFactory(db,elements);
			final DBSyncModel syncModel = modelGenerator.createSynchronizationModel();
			// A null model ends the job silently with a cancel status.
			if(syncModel == null){
				return Status.CANCEL_STATUS;
			}
			if(!syncModel.changesFound()){
				// The information message is posted asynchronously and the job returns cancel at
				// once.
				display.asyncExec(new Runnable() {
					public void run() {
						MessageDialog.openInformation(display.getActiveShell(), 
								"Database Synchronizer", 
								"There are no elements to Import or Export to the selected Database");
					}
				});
				return  Status.CANCEL_STATUS;
			}
			// The wizard is opened synchronously, so the job finishes only after the dialog
			// closes.
			display.syncExec(new Runnable() {
				public void run() {
					SynchronizeWizard wizard = new SynchronizeWizard(project,syncModel, elements);
					wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(syncModel.getDatabase()));
					Shell parent = display.getActiveShell();
					WizardDialog dialog = new WizardDialog(parent, wizard) {
						@Override
						protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
							return super.createButton(parent, id, label, false);
						}
					};
					dialog.setMinimumPageSize(800, 600);
					dialog.create();
					dialog.getShell().setDefaultButton(null);
					dialog.open();
				}
			});	

		} catch (final Throwable e) {
			try{
				Display display = getDisplay();
				if(display!=null && !display.isDisposed()){
					display.asyncExec(new Runnable() {
						public void run() {
							ExceptionDialog.openException(Workbenches.getActiveShell(),
									Constants.SYNC_ERROR_MSG,
							"An exception occurred synchronizing the database",
							e);
						}
					});
				}
				
			}catch(Throwable t){
			}
			// The log entry uses its own fixed message rather than Constants.SYNC_ERROR_MSG.
			Logs.logError(e,"Database Synchronizer Problems",DBSyncPlugin.getDefault().getBundle());

			return  Status.CANCEL_STATUS;
		}
		return Status.OK_STATUS;
	}

	private boolean checkDefaultSchema() {
		// Returns true when the database's schema attribute is not blank.
		String defaultSchema = db.valueOf("@schema");
		if(!StringUtils.isBlank(defaultSchema)){
			return true;
		}
		String[] schemas = DomainModelHelper.getSchemaNames(db);
		// A database with no schema names never triggers the schema prompt.
		if(ArrayUtils.isEmpty(schemas)){
			return true;
		}
		if(ArrayUtils.contains(schemas, defaultSchema)){
			return true;
		}
		return false;
	}
}
