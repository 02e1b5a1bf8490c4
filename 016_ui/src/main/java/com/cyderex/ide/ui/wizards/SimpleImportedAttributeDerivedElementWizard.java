package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

/**
 * One step: the attribute imported into the class, reached through associations of maximum
 * cardinality 1 (no condition).
 */
public class SimpleImportedAttributeDerivedElementWizard extends AbstractSelectionWizard {

	private ImportedAttributeDerivedElementWizardPage mainPage;

	public SimpleImportedAttributeDerivedElementWizard() {
		setWindowTitle("Simple Imported Attribute");
	}

	@Override
	public void addPages() {
		mainPage = new ImportedAttributeDerivedElementWizardPage(getWizardContext(), this) {
			@Override
			protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
				return getDerivationTreeManager().createSimpleImportedAttributeRootTreeNode();
			}
		};
		mainPage.setTitle("Simple Imported Attribute");
		mainPage.setDescription(
				"Attribute Derivation - Step 2 - Simple imported attribute: Choose the attribute to import into the current class from the selection tree");
		// A condition left from another kind of derivation does not apply here.
		mainPage.setCondition("");
		addPage(mainPage);
	}

	@Override
	public boolean performFinish() {
		mainPage.aboutToFinishPressed();
		return mainPage.performFinish();
	}
}
