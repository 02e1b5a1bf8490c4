package com.cyderex.commons.mf.ui.wizards;

import org.eclipse.jface.wizard.Wizard;

/**
 * Base of the MF wizards: shows progress and help.
 */
public abstract class MFWizard extends Wizard {

	protected MFWizard() {
		setNeedsProgressMonitor(true);
		setHelpAvailable(true);
	}
}
