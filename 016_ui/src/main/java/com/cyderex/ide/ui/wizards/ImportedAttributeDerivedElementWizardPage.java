/*
 * Wizard page that shows a derivation tree rooted at imported attributes and asks the user to pick
 * one attribute. Its panel is an anonymous composite. The composite takes its root from the page's
 * own createRootTreeNode, updates page completeness on every selection change, and adds the
 * selected element's id to the result.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public class ImportedAttributeDerivedElementWizardPage extends AbstractNavigatedDerivedElementWizardPage {

	public ImportedAttributeDerivedElementWizardPage(Map<String, Object> wizardContext, AbstractSelectionWizard wizard) {
		super("Complex Imported Attribute",
				"Attribute Derivation - Step 2 - Complex imported attribute: Choose the attribute to import into the current class from the selection tree",
				wizardContext, wizard);
	}

	@Override
	protected boolean canBeCompleteAlways() {
		return true;
	}

	@Override
	protected NavigatedDerivedElementComposite addMainPanel(Composite parent) {
		NavigatedDerivedElementComposite comp = new NavigatedDerivedElementComposite(getDerivationTreeManager(), parent) {

			@Override
			protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
				return ImportedAttributeDerivedElementWizardPage.this.createRootTreeNode();
			}

			@Override
			protected void selectionChanged() {
				// The page is complete only while the selected node holds an IAttribute; no
				// selection, or any other element type, leaves it incomplete.
				ImportedAttributeDerivedElementWizardPage.this.setPageComplete(isReady());
			}

			protected boolean isReady() {
				DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(getTreeViewer());
				IWebMLElement elem = selectedTreeNode != null ? selectedTreeNode.getElement() : null;
				return elem instanceof IAttribute;
			}

			@Override
			public Pair<String, Object> getResult() {
				// A null base result is returned unchanged; otherwise its second value is replaced
				// by the selected element's "@id", or by null when nothing is selected.
				Pair<String, Object> sPair = super.getResult();
				if (sPair == null) {
					return sPair;
				}
				DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(getTreeViewer());
				IWebMLElement elem = selectedTreeNode != null ? selectedTreeNode.getElement() : null;
				sPair.second = elem != null ? elem.valueOf("@id") : null;
				return sPair;
			}
		};
		return comp;
	}

	@Override
	protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
		return getDerivationTreeManager().createImportedAttributeRootTreeNode();
	}

}
