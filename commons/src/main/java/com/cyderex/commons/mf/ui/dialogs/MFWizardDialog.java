package com.cyderex.commons.mf.ui.dialogs;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The wizard dialog of the MF wizards: resizable, with help.
 */
public class MFWizardDialog extends WizardDialog {

	public MFWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
		setHelpAvailable(true);
	}
}
