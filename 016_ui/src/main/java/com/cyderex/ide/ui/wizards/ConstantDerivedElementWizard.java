/*
 * Runs a constant value page and then a condition page on one shared wizard context. Finishing is
 * handed entirely to the condition page, whose result decides whether the wizard closes.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;

/**
 * The wizard collects user's constant attribute value.
 */
public class ConstantDerivedElementWizard extends AbstractSelectionWizard {

	private ConditionDerivedElementWizardPage lastPage;

	public ConstantDerivedElementWizard() {
		setWindowTitle("Constant Derived Element");
	}

	@Override
	public void addPages() {
		addPage(new ConstantDerivedElementWizardPage(getWizardContext()));

		lastPage = new ConditionDerivedElementWizardPage(getWizardContext(), this);
		addPage(lastPage);
	}

	@Override
	public boolean performFinish() {
		return lastPage.performFinish();
	}

}
