/*
 * Two-page wizard for a complex imported attribute: an attribute-picking page comes first, then a
 * condition page that handles the whole finish.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;

public class ImportedAttributeDerivedElementWizard extends AbstractSelectionWizard {

	private ConditionDerivedElementWizardPage lastPage;

	public ImportedAttributeDerivedElementWizard() {
		setWindowTitle("Complex Imported Attribute");
	}

	@Override
	public void addPages() {
		addPage(new ImportedAttributeDerivedElementWizardPage(getWizardContext(), this));
		lastPage = new ConditionDerivedElementWizardPage(getWizardContext(), this);
		addPage(lastPage);
	}

	public boolean performFinish() {
		return lastPage.performFinish();
	}

}
