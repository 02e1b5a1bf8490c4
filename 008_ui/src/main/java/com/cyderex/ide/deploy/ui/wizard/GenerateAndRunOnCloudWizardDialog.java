/*
 * Lets the current page of the cloud wizard decide which buttons are enabled, then picks the
 * default button to match.
 */
package com.cyderex.ide.deploy.ui.wizard;

import com.cyderex.commons.mf.ui.dialogs.MFWizardDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;

/**
 * The Wizard Dialog used with the {@linkplain GenerateAndRunOnCloudWizard}.
 * 
 */
public final class GenerateAndRunOnCloudWizardDialog extends MFWizardDialog {

	public GenerateAndRunOnCloudWizardDialog(Shell parentShell,
			GenerateAndRunOnCloudWizard newWizard) {
		super(parentShell, newWizard);
	}

	@Override
	public AbstractGenerateAndRunOnCloudWizardPage getCurrentPage() {
		// This cast holds for every page the wizard adds, since each one extends
		// AbstractGenerateAndRunOnCloudWizardPage.
		return (AbstractGenerateAndRunOnCloudWizardPage) super.getCurrentPage();
	}

	/**
	 * @see com.cyderex.commons.mf.ui.dialogs.MFWizardDialog#updateButtons()
	 */
	@Override
	public void updateButtons() {
		// super is not called, so the page's answer for each id is the only source of button
		// state.
		for (int id : BUTTON_IDS) {
			getButton(id).setEnabled(getCurrentPage().isEnabled(id));
		}

		// Next is preferred as the default button, so Enter advances. Finish becomes the default
		// only when Next is disabled; if both are disabled, the previous default is kept.
		if (getButton(IDialogConstants.NEXT_ID).isEnabled()) {
			getShell().setDefaultButton(getButton(IDialogConstants.NEXT_ID));
		} else if (getButton(IDialogConstants.FINISH_ID).isEnabled()) {
			getShell().setDefaultButton(getButton(IDialogConstants.FINISH_ID));
		}
	}

}
