/*
 * Placeholder wizard page with no title or image that counts as complete from the start, so it
 * never blocks finishing. Its content is an empty bordered panel that fills the parent and uses
 * the parent's font, with a one-column grid that has no margins or spacing. Subclasses supply
 * other content by overriding doCreateControl.
 */
package com.cyderex.ide.ui.wizards;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

class FooWizardPage extends WizardPage {

	public FooWizardPage(String pageName) {
		super(pageName, null, null);
		setPageComplete(true);
	}

	public void createControl(Composite parent) {
		setControl(doCreateControl(parent));
	}

	protected Control doCreateControl(Composite parent) {
		Composite emptyPanel = 
			new Composite(parent, SWT.BORDER);
		emptyPanel.setFont(emptyPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL)
			.grab(true, true).span(1, 1).applyTo(emptyPanel);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
			.spacing(0, 0).margins(0, 0).applyTo(emptyPanel);
		return emptyPanel;
	}

}
