/*
 * Shows a one-page wizard that shares an XsdSyncModel with its synchronization page and, on
 * Finish, applies it to the project through ProjectUpdater. The update runs inside a
 * workspace-modify operation with the wizard's progress monitor, is handed to the UI thread, and
 * any failure opens an exception dialog.
 */
package com.cyderex.ide.xsd.ui.wizard;

import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.ide.xsd.ui.ProjectUpdater;
import com.cyderex.ide.xsd.ui.model.XsdSyncModel;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public class XsdSynchronizeWizard extends Wizard implements IWorkbenchWizard {

	/**
	 * The same instance goes to the page and the updater, so choices made on the page reach the
	 * update.
	 */
	private final XsdSyncModel syncModel;
	
	public XsdSynchronizeWizard(XsdSyncModel syncModel) {
		this.syncModel = syncModel;
	}

	@Override
	public void addPages() {
		addPage(new SynchronizationPage(syncModel));
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("XSD Synchronizer");
		// Required for getContainer().run to show the monitor passed to the operation.
		setNeedsProgressMonitor(true);
	}

	@Override
	public boolean performFinish() {
		WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
			@Override
			public void execute(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					// the project update runs on the UI thread and this operation waits for it
					Display asyncDisplay = PlatformUI.getWorkbench().getDisplay();
					asyncDisplay.syncExec(new Runnable() {
						@Override
						public void run() {
							new ProjectUpdater(syncModel).updateProject(monitor);
						}
					});
				} finally {
					monitor.done();
				}
			}
		};

	    try {
	        // Forked and not cancelable, so the operation runs off the UI thread.
	        getContainer().run(true, false, op);
	        return true;
	    } catch (Throwable e) {
	        Throwable error = e;
	        String msg = "An exception occurred performing final operations"; 
	        if ( error instanceof InvocationTargetException )
	            error = ((InvocationTargetException)error).getCause();
	        ExceptionDialog.openException( getContainer().getShell(), "Error occurred during XSD synchronization", msg, error );
	        // False keeps the wizard open after the error.
	        return false;
	    }
	}
}
