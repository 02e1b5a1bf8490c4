/*
 * Wizard page for the import step of an association derivation: it shows a derivation tree rooted
 * at the association that owns the element being derived. The page becomes complete only when the
 * tree node the user selects holds exactly the target domain class of that association role. The
 * anonymous composite sends its root-node creation back to this page and reports each selection
 * change through the page's completeness flag.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public class ImportedRelationshipDerivedElementWizardPage extends AbstractNavigatedDerivedElementWizardPage {

	public ImportedRelationshipDerivedElementWizardPage(Map<String, Object> wizardContext,
			AbstractSelectionWizard wizard) {
		super("Imported Association", "Association Derivation - Step 2 - Import an existing association chain",
				wizardContext, wizard);
	}

	@Override
	protected boolean canBeCompleteAlways() {
		return true;
	}

	@Override
	protected NavigatedDerivedElementComposite addMainPanel(Composite parent) {

		NavigatedDerivedElementComposite comp = new NavigatedDerivedElementComposite(getDerivationTreeManager(),
				parent) {

			@Override
			protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
				return ImportedRelationshipDerivedElementWizardPage.this.createRootTreeNode();
			}

			@Override
			protected void selectionChanged() {
				// Recomputes completeness on every selection change, so clearing the selection or
				// moving away from the target class disables finishing again.
				ImportedRelationshipDerivedElementWizardPage.this.setPageComplete(isReady());
			}

			@Override
			protected boolean isReady() {
				// The tree may have no selection, in which case elem stays null and the page stays
				// incomplete.
				DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(getTreeViewer());
				IWebMLElement elem = selectedTreeNode != null ? selectedTreeNode.getElement() : null;
				// Assumes the derived element is an association role; the cast fails if the wizard
				// was opened on any other element type.
				IDomainClass tgEnt = ((IAssociationRole) ImportedRelationshipDerivedElementWizardPage.this.getWebMLElement())
						.getTargetDomainClass();
				// Identity comparison: only the very domain class object returned by the role
				// matches, not an equal copy held by another tree node.
				if (elem == tgEnt) {
					return true;
				}
				return false;
			}
		};
		return comp;
	}

	@Override
	protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
		// Roots the tree at the role's parent element, which must be an association for this cast
		// to succeed.
		return getDerivationTreeManager().createImportedRelationshipRootTreeNode(
				(IAssociation) getWebMLElement().getParentElement());
	}

}
