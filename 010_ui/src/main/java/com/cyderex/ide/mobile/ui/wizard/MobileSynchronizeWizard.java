/*
 * Gathers the mobile domain model, the selected elements and a server domain model in one shared
 * WizardContext, then updates the mobile project on finish. When the constructor receives an
 * accessible server project, it loads that project's model at once and the project selection page
 * is skipped. Otherwise that page fills in the context. Finish runs the updater under the wizard's
 * progress monitor and reports any failure in a dialog.
 */
package com.cyderex.ide.mobile.ui.wizard;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Displays;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.editors.DirtyEditorsHelper;
import com.cyderex.ide.mobile.ui.MobileProjectUpdater;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWizard;

public class MobileSynchronizeWizard extends Wizard implements IWorkbenchWizard {
	private final WizardContext context;
	
	public MobileSynchronizeWizard(
		IDomainModel mobileDomainModel,
		Set<IMFElement> selectedElements, 
		IProject serverProject) {
		// Create the wizard context
		context = new WizardContext(mobileDomainModel, selectedElements);
		
		// Initialize server project model
		if (serverProject != null && serverProject.isAccessible()) {
			// The model is loaded only for an accessible project. Unsaved edits to Model.wr are saved
			// first so the loaded model matches the editor contents.
			IFile modelFile = serverProject.getFile("Model.wr");
			if (DirtyEditorsHelper.isDirty(modelFile)) {
				DirtyEditorsHelper.saveDirtyEditors(Lists.newArrayList(modelFile));
			}
			// Loads or creates the webml model of Model.wr and stores its domain model, with the
			// project, as the server side of the context.
			IWebProject serverProjectModel = (IWebProject)MFPlugin.getModelOrCreate(modelFile, "webml");
			context.setServerDomainModel(serverProject, serverProjectModel.getDomainModel());
		}
	}

	@Override
	public void addPages() {
		// The selection page is added only when the constructor could not set a server model.
		if (context.getServerDomainModel() == null) {
			this.addPage(new ServerProjectSelectionPage(context));
		}
		this.addPage(new SynchronizationPage(context));		
	}
	
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("Mobile Synchronizer");
		// A progress monitor is needed because performFinish hands it to the updater.
		setNeedsProgressMonitor( true );
	}
	
	@Override
	public boolean performFinish( ) {
		final IRunnableWithProgress op = new IRunnableWithProgress( ) {
			
			@Override
			public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
		            // The operation is forked off the UI thread, yet the updater itself runs on
		            // the UI thread through syncExec, receiving the container's monitor.
		            Displays.getDisplay().syncExec( new Runnable() {
						public void run( ) {
						    try {
						    	MobileProjectUpdater mobileProjectUpdater = new MobileProjectUpdater(context);
						    	mobileProjectUpdater.updateProject(monitor);
						    } catch (Throwable exception) {
		                        // The failure is logged to the plug-in's log and then rethrown
		                        // unchecked, so it leaves syncExec and reaches the catch below.
		                        Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		                        Throwables.propagate(exception);
		                    }
						}
					} );
				} 
				catch( Exception exception ) {
					throw new InvocationTargetException( exception );
				}
			}
		};
		try {
			// fork is true and cancelable is false, so the update cannot be cancelled from the
			// progress dialog.
			getContainer().run( true, false, op );
		} 
		catch (Throwable exception) {
			String msg = "An exception occurred performing final operations";
			Throwable unwrapped = exception;
			// One level of InvocationTargetException is unwrapped so the dialog shows the
			// underlying error; returning false keeps the wizard open.
			if (unwrapped instanceof InvocationTargetException) {
				unwrapped = ((InvocationTargetException)unwrapped).getCause();
			}
			ExceptionDialog.openException(this.getContainer().getShell(), "Error occurred during mobile synchronization", msg, unwrapped);
			return false;
		}

		return true;
	}
}
