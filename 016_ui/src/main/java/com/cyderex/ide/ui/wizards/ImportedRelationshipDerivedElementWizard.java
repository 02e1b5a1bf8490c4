/*
 * Two-page wizard for an imported association: a relationship-picking page, then a condition page
 * whose preferred derivation mode is overridden to the imported-relationship mode. The condition
 * page handles the whole finish.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

public class ImportedRelationshipDerivedElementWizard extends AbstractSelectionWizard {

	private ConditionDerivedElementWizardPage lastPage;

	public ImportedRelationshipDerivedElementWizard() {
		setWindowTitle("Imported Association");
	}

	@Override
	public void addPages() {
		addPage(new ImportedRelationshipDerivedElementWizardPage(getWizardContext(), this));
		lastPage = new ConditionDerivedElementWizardPage(getWizardContext(), this) {
			
			@Override
			protected DerivationTreeManager.Mode getPreferredMode() {
				return DerivationTreeManager.Mode.IMPORTED_RELATIONSHIP;
			}
		};
		addPage(lastPage);
	}

	public boolean performFinish() {
		return lastPage.performFinish();
	}

}
