/*
 * Adds an optional aggregate-operator combo to the navigated derivation tree and wraps the tree
 * result in the chosen operator. The combo is built only when the owning wizard is not a
 * SimpleCalculatedAttributeDerivedElementWizard, so combo paths first check getCombo() for null. A
 * tree selection rebuilds the combo items for the selected element and fires _comboChanged, and
 * both routes end in valueChanged. isReady needs a selected element and a value other than the
 * first aggregate value.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public abstract class AggregateDerivedElementComposite extends NavigatedDerivedElementComposite {

    private Combo aggregateCombo;
    /**
     * When true, updateCombo picks an entry itself if the rebuilt list leaves the blank entry
     * chosen; it is on by default.
     */
    private boolean autoComboSelection;

    public AggregateDerivedElementComposite(DerivationTreeManager treeMgr, Composite parent) {
        super(treeMgr, parent);
        setAutoComboSelection(true);
    }

    protected void setAutoComboSelection(boolean autoComboSelection) {
        this.autoComboSelection = autoComboSelection;
    }

    /**
     * A null or empty pre-query becomes "", which is split into an aggregate part and an operand
     * whose alias is dropped before a tree node is matched.
     */
    public void initControls(String preQuery) {
        preQuery = StringUtils.defaultIfEmpty(preQuery, "").trim();
        String[] parts = DerivationQueryParser.splitAggregateOp(preQuery);
        String aggregateValue = parts[0];
        String firstOp = DerivationQueryParser.removeAlias(parts[1]);
        // The node is selected first because _treeSelectionChanged rebuilds the combo items for
        // it, which could discard an aggregate selected earlier.
        DerivationTreeManager.selectTreeNode(getTreeViewer(), firstOp);
        _treeSelectionChanged();
        if (getCombo() != null) {
            DerivationTreeManager.selectAggregateValue(getCombo(), aggregateValue);
            _comboChanged();
        }
    }

    public Combo getCombo() {
        return aggregateCombo;
    }

    @Override
    protected void fillMainGroup(Group mainGroup) {
    	// The combo is skipped for the simple calculated attribute wizard, and it starts with the
    	// items offered for no selected element.
    	if (!(getDerivationTreeManager().getWizard() instanceof SimpleCalculatedAttributeDerivedElementWizard)){
	        aggregateCombo = DialogUtils.createComboField(createTempComposite(mainGroup),
	            "Aggregate:", "Select an class or attribute to enable aggregate operators",
	            DerivationTreeManager.getAvailableAggregateItems(null));
	        aggregateCombo.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	                _comboChanged();
	            }
	        });
    	}
        addTreeViewer(mainGroup);
    }

    /**
     * Refills the combo for the selected element, or for none. Unchanged items return early,
     * keeping the selection and firing no event; otherwise the combo is enabled only when the list
     * is non-empty.
     */
    private void updateCombo() {
        DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(getTreeViewer());
        String[] oldItems = aggregateCombo.getItems();
        String[] newItems = DerivationTreeManager.getAvailableAggregateItems(
            selectedTreeNode != null ? selectedTreeNode.getElement() : null);
        if (ArrayUtils.isEquals(oldItems, newItems)) {
            return;
        }
        aggregateCombo.setItems(newItems);
        aggregateCombo.setEnabled(newItems != null && newItems.length > 0);
        String chosenItem = DerivationTreeManager.getAggregateChosenItem(aggregateCombo)[0];
        // select the first non-empty item after the first one
        if (autoComboSelection && "".equals(chosenItem)) {
            // The loop ends at the first non-empty item at index 1 or later: ["", "A", "B"]
            // selects index 1, a non-empty index 0 is passed over, and finding none selects
            // nothing.
            int firstReadyItem = 0;
            for (int i = 0; firstReadyItem <= 0 && i < newItems.length; i++) {
                if (!newItems[i].equals("")) {
                    firstReadyItem = i;
                }
            }
            if (firstReadyItem > 0) {
                aggregateCombo.select(firstReadyItem);
            }
        }
        _comboChanged();
    }

    protected void _comboChanged() {
        valueChanged();
    }

    @Override
    protected void _treeSelectionChanged() {
        if (getCombo() != null) {
            updateCombo();
        }
        valueChanged();
    }

    /**
     * Index 0 of the chosen item is its value; a non-empty value "X" around tree result "v" gives
     * "X(v)", and the extra data is unchanged.
     */
    public Pair<String, Object> getResult() {
        String value = super.getResult().first;
        Object extra = super.getResult().second;
        if (getCombo() != null) {
            String chosenItem = DerivationTreeManager.getAggregateChosenItem(aggregateCombo)[0];
            if (chosenItem != null && !chosenItem.equals("")) {
                value = chosenItem + "(" + value + ")";
            }
        }
        return new Pair<String, Object>(value, extra);
    }

    public String getResultAsLabel() {
        String label = super.getResultAsLabel();
        if (getCombo() != null) {
            // Labels use index 1 of the chosen item and are wrapped the same way.
            String chosenLabel = DerivationTreeManager.getAggregateChosenItem(aggregateCombo)[1];
            if (chosenLabel != null && !chosenLabel.equals("")) {
                return chosenLabel + "(" + label + ")";
            }
        }
        return label;
    }

    @Override
	protected boolean isReady() {
		// Without a combo, the first entry of AGGREGATE_LABELS is compared with the first of
		// AGGREGATE_VALUES. A null value or no selected element also means not ready.
		DerivationTreeManager.TreeNode selectedTreeNode = DerivationTreeManager.getSelectedTreeNode(getTreeViewer());
		IWebMLElement elem = selectedTreeNode != null ? selectedTreeNode.getElement() : null;
		String comboValue;
		if (getCombo() != null)
			comboValue = DerivationTreeManager.getAggregateChosenItem(getCombo())[0];
		else
			comboValue = DerivationTreeManager.AGGREGATE_LABELS[0];
		if (elem == null || comboValue == null || comboValue.equals(DerivationTreeManager.AGGREGATE_VALUES[0])) 
			return false;
		return true;
	}
}
