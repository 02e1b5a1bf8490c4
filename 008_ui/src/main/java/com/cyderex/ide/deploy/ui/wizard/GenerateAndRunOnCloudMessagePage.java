/*
 * Shows a fixed message in a single label that fills the page, with the text supplied by
 * subclasses. By default only Cancel is enabled and showing the page starts no work, so the user
 * can move on only through a button a subclass enables.
 */
package com.cyderex.ide.deploy.ui.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A page to show an information message to the user.
 * 
 */
abstract class GenerateAndRunOnCloudMessagePage extends
		AbstractGenerateAndRunOnCloudWizardPage {

	public GenerateAndRunOnCloudMessagePage(GenerateAndRunOnCloudWizard wizard,
			String title, String description) {
		super(wizard, title, description);
	}

	/**
	 * @see com.cyderex.ide.deploy.ui.wizard.AbstractGenerateAndRunOnCloudWizardPage#doCreateControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected final Composite doCreateControl(Composite parent) {
		Composite mainPanel = new Composite(parent, SWT.NONE);
		// The parent's font is copied so sizes match; createControl in the base class applies the
		// dialog font to this panel afterwards.
		mainPanel.setFont(mainPanel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(mainPanel);
		GridLayoutFactory.fillDefaults().applyTo(mainPanel);

		Label label = new Label(mainPanel, SWT.NONE);
		// getMessageText is read once, when the control is created, so the text does not change
		// while the page is open.
		label.setText(getMessageText());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(label);

		return mainPanel;
	}

	/**
	 * Returns the message to show.
	 * 
	 * @return the message to show.
	 */
	protected abstract String getMessageText();

	/**
	 * @see com.cyderex.ide.deploy.ui.wizard.AbstractGenerateAndRunOnCloudWizardPage#isEnabled(int)
	 */
	@Override
	boolean isEnabled(int buttonId) {
		// Next, Back and Finish stay disabled unless a subclass overrides this; Cancel is the only
		// way out.
		if (IDialogConstants.CANCEL_ID == buttonId)
			return true;
		return false;
	}

	/**
	 * @see com.cyderex.ide.deploy.ui.wizard.AbstractGenerateAndRunOnCloudWizardPage#handleShown()
	 */
	@Override
	void handleShown() {
	}

}
