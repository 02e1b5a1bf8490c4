/*
 * Runs a two-page wizard, the aggregated attribute page and then the condition page, and leaves
 * finishing to the condition page.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;

public class AggregatedAttributeDerivedElementWizard extends AbstractSelectionWizard {
	
	/**
	 * Set in addPages, so performFinish must come after it.
	 */
	private ConditionDerivedElementWizardPage lastPage;

	public AggregatedAttributeDerivedElementWizard() {
		setWindowTitle("Aggregated Attribute Derived Element");
	}

	public void addPages() {
		addPage(new AggregatedAttributeDerivedElementWizardPage(getWizardContext(), this));
		lastPage = new ConditionDerivedElementWizardPage(getWizardContext(), this);
		addPage(lastPage);
	}

	public boolean performFinish() {
		return lastPage.performFinish();
	}

}
