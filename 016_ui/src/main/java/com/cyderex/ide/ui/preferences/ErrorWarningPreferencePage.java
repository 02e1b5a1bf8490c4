/*
 * Shows a placeholder preference page with a single instruction label that points the user to the
 * child pages under it in the preference tree. It keeps no values and has nothing to save or
 * reset.
 */
package com.cyderex.ide.ui.preferences;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for customizing different level of problems
 * 
 */
public final class ErrorWarningPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	@Override
	protected Control createContents(Composite parent) {
		Composite panel= new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		// The panel fills and grabs all the space the parent gives it.
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(panel);
		// Zero margins keep the label aligned with the page's own edge.
		GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(panel);
		Label label= new Label(panel, SWT.NONE);
		label.setText("Expand the tree to edit Error/Warnings preferences.");
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).applyTo(label);

		return panel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

}
