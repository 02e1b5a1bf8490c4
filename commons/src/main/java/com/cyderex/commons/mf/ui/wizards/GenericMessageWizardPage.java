/*
 * Shows a wrapped, fixed message on a wizard page that takes no input and has no image.
 */
package com.cyderex.commons.mf.ui.wizards;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A page that only shows a message.
 */
public class GenericMessageWizardPage extends WizardPage {

	private final String text;

	public GenericMessageWizardPage(String pageName, String title, String text) {
		super(pageName, title, null);
		this.text = text;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		Label label = new Label(composite, SWT.WRAP);
		// A null text shows as an empty label, since SWT rejects a null argument to setText.
		label.setText(text == null ? "" : text);
		// Filling and grabbing the width lets SWT.WRAP break the text at the page width.
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		setControl(composite);
	}
}
