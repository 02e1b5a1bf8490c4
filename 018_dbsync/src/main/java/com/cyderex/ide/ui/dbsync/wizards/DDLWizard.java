/*
 * A one-page wizard for a project and a DBSyncModel. On finish it builds the SQL script from the
 * page's SQL list and writes it to the file the page names, inside the project's DBScripts folder.
 * The writing runs as a WorkspaceModifyOperation through the wizard container. Failures are
 * unwrapped and shown in an ExceptionDialog, which keeps the wizard open.
 */
package com.cyderex.ide.ui.dbsync.wizards;

import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.ui.dbsync.Constants;
import com.cyderex.ide.ui.dbsync.DBSyncHelper;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * This wizard creates a file showing the SQL commands that modify/create the database.
 */
public class DDLWizard extends Wizard implements IWorkbenchWizard {

	protected IStructuredSelection selection;
	
	protected SQLPage ddlPage;

	private IProject project;

	private DBSyncModel ddlModel;
	
	public DDLWizard(IProject project, DBSyncModel ddlModel) {
		this.project = project;
		this.ddlModel = ddlModel;
	}

	public void addPages() {
		ddlPage = new SQLPage(project, ddlModel);
		addPage(ddlPage);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
		
		setWindowTitle("Database SQL Generator");
		// The container shows a progress part for the run call in performFinish.
		setNeedsProgressMonitor(true);
	}
	
	public boolean performFinish() {
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			public void execute(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

				try {
					// The script is built before any folder or file is touched, so an error here
					// leaves the workspace unchanged.
					StringBuffer buf = DBSyncHelper.getSQLScript(ddlPage.getSQLList());
					
					/**
					 * check the existence of DBScripts folder - if not -> create
					 */
					IFolder dbScriptsFolder = project.getFolder("DBScripts");
					if (!dbScriptsFolder.exists()) {
						dbScriptsFolder.create(true, true, new NullProgressMonitor());
					}
					
					// create file 
					if (ddlPage.getTargetFile() == null) {
						// With no target file name this returns after the folder may already have
						// been created, and performFinish still returns true.
						return;
					}else {
						
						// create corresponding file and write the SQL script using the ddl filename specified in SQLPage
						IFile ddlFile = dbScriptsFolder.getFile(new Path(ddlPage.getTargetFile()));
						if (ddlFile.exists()) {
							// An existing file is overwritten, and KEEP_HISTORY keeps its previous
							// contents in local history. A missing file is created instead.
							ddlFile.setContents(IOUtils.toInputStream(buf.toString()), IResource.FORCE | IResource.KEEP_HISTORY, new NullProgressMonitor());
						}
						else {
							ddlFile.create(IOUtils.toInputStream(buf.toString()), IResource.FORCE | IResource.KEEP_HISTORY, new NullProgressMonitor());
						}
					}
				} catch (Throwable e) {
					// Every failure is wrapped so that it can leave execute under the runnable's
					// declared exceptions.
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		
		try {
			// Runs forked and not cancelable.
			getContainer().run(true, false, op);
		} catch (Throwable e) {
			String msg = "An exception occurred performing final operations";
			// show the wrapped exception instead of the InvocationTargetException
			if (e instanceof InvocationTargetException)
				e = ((InvocationTargetException) e).getCause();
			ExceptionDialog.openException(getContainer().getShell(), Constants.SYNC_ERROR_MSG, msg, e);
			// Returning false keeps the wizard open after the error dialog.
			return false;
		}
		
		return true;
	}

}
