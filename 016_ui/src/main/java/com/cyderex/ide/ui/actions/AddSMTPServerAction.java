/*
 * Offers an action that opens the new-SMTP-server wizard when a service-data-providers element is
 * selected outside mobile projects, subject to the EnterpriseUI check. The static runWizard does
 * the dialog work and can be called from other code with a given web project. run only calls it
 * with no project and with selecting the created element turned on.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;
import com.cyderex.ide.ui.wizards.NewSMTPServerWizard;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;

public final class AddSMTPServerAction extends LazySelectionAction {

	public AddSMTPServerAction(IWorkbenchPart part) {
		super(part);
		setText("Add SMTP Server");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.SMTP_SERVER.getDescriptor(null, WebMLImages.NEW_OVR, null, null));
	}

	protected final boolean calculateEnabled() {
		IMFElement model = SelectionHelper.getModelElement(getSelection(), true);
		if (!(model instanceof IServiceDataProviders))
			return false;
		
		IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;

		// Only the mobile nature is excluded here, so web and other projects stay eligible.
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature"))
			return false;
		
		return EnterpriseUI.getDefault().calculateEnabledAction(getClass(), model);
	}

	public void run() {
		runWizard(getWorkbenchPart(), null, true);
	}
	
	/**
	 * Returns the id the wizard reports after the user confirms with OK, or null when the dialog
	 * closes any other way, such as Cancel.
	 */
	public static final String runWizard(IWorkbenchPart part, IWebProject webProject, boolean selectWhenExecution){
		NewSMTPServerWizard wizard = new NewSMTPServerWizard(part, webProject, selectWhenExecution);
		WizardDialog dialog = new WizardDialog(Workbenches.getActiveShell(), wizard);
		dialog.create();
		if(dialog.open() == Window.OK){
			return wizard.getCreatedNewId();
		}
		return null;
	}
}
