/*
 * Wizard page that shows only the sample's description as wrapping text. It is marked complete at
 * construction, so the wizard can finish without any input on this page.
 */
package com.cyderex.commons.mf.ui.samples.wizards;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.jface.wizard.WizardPage;

/**
 * The page of a sample project wizard: says what the sample creates.
 */
public class SampleProjectCreationPage extends WizardPage {

	private final String description;

	public SampleProjectCreationPage(String title, String description, ImageDescriptor image) {
		// The page name is the simple class name, so every instance of this page has the same
		// name.
		super(SampleProjectCreationPage.class.getSimpleName(), title, image);
		this.description = description;
		setDescription(description);
		setPageComplete(true);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		Label label = new Label(composite, SWT.WRAP);
		// A null description is shown as an empty label.
		label.setText(description == null ? "" : description);
		// Filling the width lets SWT.WRAP wrap the text at the page width.
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		setControl(composite);
	}
}
