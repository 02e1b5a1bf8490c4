/*
 * Builds the page's main panel as an anonymous AggregateDerivedElementComposite tied back to the
 * page. The panel's tree root comes from the page's createRootTreeNode, and each panel selection
 * change sets the page complete from the panel's isReady.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public class AggregatedAttributeDerivedElementWizardPage extends AbstractNavigatedDerivedElementWizardPage {

    public AggregatedAttributeDerivedElementWizardPage(Map<String, Object> wizardContext,
        AbstractSelectionWizard wizard) {
        super("AggregatedAttribute", 
        	"creating AggregatedAttributeDerivedElementWizardPage description", 
        	wizardContext, wizard);
    }

    protected NavigatedDerivedElementComposite addMainPanel(Composite parent) {
        NavigatedDerivedElementComposite comp = new AggregateDerivedElementComposite(
            getDerivationTreeManager(), parent) {
            protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
                return AggregatedAttributeDerivedElementWizardPage.this.createRootTreeNode();
            }

            protected void selectionChanged() {
            	AggregatedAttributeDerivedElementWizardPage.this.setPageComplete(isReady());
            }
        };
        return comp;
    }

    /**
     * Roots the tree at the aggregated attribute node of the derivation tree manager. Because the
     * panel calls this page method, an override here also changes the panel's tree.
     */
    protected DerivationTreeManager.AbstractRootTreeNode createRootTreeNode() {
        return getDerivationTreeManager().createAggregatedAttributeRootTreeNode();
    }

}
