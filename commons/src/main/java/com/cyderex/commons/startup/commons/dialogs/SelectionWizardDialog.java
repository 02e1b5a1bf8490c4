package com.cyderex.commons.startup.commons.dialogs;

import com.cyderex.commons.startup.commons.wizards.SelectionWizard;

import java.util.Map;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog of a {@link SelectionWizard}: the wizard and the wizards it starts share the context
 * map, and the wizard is told when the dialog has been created.
 */
public class SelectionWizardDialog extends WizardDialog {

	private final SelectionWizard selectionWizard;
	private final Map<String, Object> wizardContext;
	/** The value the wizards start from (e.g. the current query). */
	protected final String initialValue;

	public SelectionWizardDialog(Shell parentShell, SelectionWizard selectionWizard, String initialValue,
			Map<String, Object> wizardContext) {
		super(parentShell, selectionWizard);
		this.selectionWizard = selectionWizard;
		this.initialValue = initialValue;
		this.wizardContext = wizardContext;
		selectionWizard.setWizardContext(wizardContext);
	}

	@Override
	public void create() {
		super.create();
		selectionWizard.shown(wizardContext);
	}

	/** Goes to the next page, as the Next button does. */
	public void next() {
		nextPressed();
	}
}
