package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;

/**
 * One step: a calculation over the attributes of the derived attribute's own class (no
 * navigation, no aggregate, no condition).
 */
public class SimpleCalculatedAttributeDerivedElementWizard extends AbstractSelectionWizard {

	private CalculatedAttributeDerivedElementWizardPage mainPage;

	public SimpleCalculatedAttributeDerivedElementWizard() {
		setWindowTitle("Simple Calculated Attribute");
	}

	@Override
	public void addPages() {
		mainPage = new CalculatedAttributeDerivedElementWizardPage(getWizardContext(), this);
		// A condition left from another kind of derivation does not apply here.
		mainPage.setCondition("");
		addPage(mainPage);
	}

	@Override
	public boolean performFinish() {
		return mainPage.performFinish();
	}
}
