/*
 * Copies a wizard configuration into a JFace wizard when it is constructed. The title and default
 * page image are set only when the configuration gives them, the progress monitor and help flags
 * always, and performFinish accepts every finish.
 */
package com.cyderex.commons.eclipse.ui.wizards;

import org.eclipse.jface.wizard.Wizard;

/** A wizard set up by a {@link WizardConfiguration}. */
public class CommonWizard extends Wizard {

	private final WizardConfiguration configuration;

	public CommonWizard(WizardConfiguration configuration) {
		this.configuration = configuration;
		if (configuration.getWindowTitle() != null) {
			setWindowTitle(configuration.getWindowTitle());
		}
		if (configuration.getDefaultPageImageDescriptor() != null) {
			setDefaultPageImageDescriptor(configuration.getDefaultPageImageDescriptor());
		}
		setNeedsProgressMonitor(configuration.isNeedsProgressMonitor());
		setHelpAvailable(configuration.isHelpAvailable());
	}

	public WizardConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public boolean performFinish() {
		// Always true, so finishing does no work here and lets the wizard close.
		return true;
	}
}
