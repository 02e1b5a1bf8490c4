/*
 * Runs the two-page complex calculated attribute wizard, the expression page and then the
 * condition page, and finishes through the condition page.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;

public class CalculatedAttributeDerivedElementWizard extends AbstractSelectionWizard {

	/**
	 * Assigned in addPages; performFinish needs it set.
	 */
	private ConditionDerivedElementWizardPage lastPage;

	public CalculatedAttributeDerivedElementWizard() {
		setWindowTitle("Complex Calculated Attribute");
	}

	public void addPages() {
		addPage(new CalculatedAttributeDerivedElementWizardPage(getWizardContext(), this));
		lastPage = new ConditionDerivedElementWizardPage(getWizardContext(), this);
		addPage(lastPage);
	}

	public boolean performFinish() {
		return lastPage.performFinish();
	}

}
