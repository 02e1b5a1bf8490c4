package com.cyderex.commons.mf.ui.wizards;

import com.cyderex.commons.mf.ui.dialogs.MFWizardDialog;

import org.eclipse.jface.wizard.Wizard;

/**
 * Base of the MF wizards: shows progress and help; in an {@link MFWizardDialog} it can move to the
 * next page by itself.
 */
public abstract class MFWizard extends Wizard {

	protected MFWizard() {
		setNeedsProgressMonitor(true);
		setHelpAvailable(true);
	}

	/** The dialog showing the wizard, when it is an MFWizardDialog (null otherwise). */
	public MFWizardDialog getMFWizardDialog() {
		return getContainer() instanceof MFWizardDialog ? (MFWizardDialog) getContainer() : null;
	}

	/** Goes to the next page as if Next were pressed (only in an MFWizardDialog). */
	public void nextPressed() {
		MFWizardDialog dialog = getMFWizardDialog();
		if (dialog != null) {
			dialog.nextPressed();
		} else if (getContainer() != null && getContainer().getCurrentPage() != null) {
			org.eclipse.jface.wizard.IWizardPage next = getContainer().getCurrentPage().getNextPage();
			if (next != null) {
				getContainer().showPage(next);
			}
		}
	}

	/** The resource the single selected element adapts to; null for an empty or a multiple selection. */
	protected org.eclipse.core.resources.IResource getSingleSelectedResource(
			org.eclipse.jface.viewers.IStructuredSelection selection) {
		if (selection == null || selection.size() != 1) {
			return null;
		}
		return org.eclipse.core.runtime.Adapters.adapt(selection.getFirstElement(),
				org.eclipse.core.resources.IResource.class);
	}
}
