/*
 * Adds a constant text field after the aggregate panel's combo. A non-empty constant replaces the
 * whole tree and aggregate result, with null extra data. The constant is cleared whenever the tree
 * selection changes, and whenever a combo choice other than the first aggregate value is made.
 * Typing in the field fires valueChanged on key release.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public abstract class CalculatedDerivedElementComposite extends AggregateDerivedElementComposite {

    private Text constantField;

    public CalculatedDerivedElementComposite(DerivationTreeManager treeMgr, Composite parent) {
        super(treeMgr, parent);
    }

    protected void fillMainGroup(Group mainGroup) {
        super.fillMainGroup(mainGroup);
        constantField = DialogUtils.createStringField(createTempComposite(mainGroup), "Constant:");
        constantField.addKeyListener(new KeyAdapter(){
            public void keyReleased(KeyEvent e) {
                _constantTextChanged();
            }
        });
    }
    
    protected final void forceConstantFieldFocus() {
    	if (constantField != null) {
    		constantField.forceFocus();
    	}
    }

    /**
     * Null or empty becomes "". Setting the text from code fires _constantTextChanged directly,
     * since no key event comes.
     */
    protected final void selectConstant(String value) {
        if (constantField == null) {
            return;
        }
        constantField.setText(StringUtils.defaultIfEmpty(value, ""));
        _constantTextChanged();
    }

    /**
     * Choosing the first aggregate value keeps the constant; any other choice clears it, and then
     * selectionChanged notifies the owner.
     */
    protected void _comboChanged() {
        super._comboChanged();
        String[] chosenItems = DerivationTreeManager.getAggregateChosenItem(getCombo());
        updateConstantText(!chosenItems[0].equals(DerivationTreeManager.AGGREGATE_VALUES[0]));
        selectionChanged();
    }

    protected void _treeSelectionChanged() {
        DerivationTreeManager.TreeNode treeNode = DerivationTreeManager.getSelectedTreeNode(getTreeViewer());
        // Set before super._treeSelectionChanged so that updateCombo sees it: auto-selection is
        // off when an attribute node is selected and on otherwise.
        setAutoComboSelection(treeNode == null || !(treeNode.getElement() instanceof IAttribute));
        super._treeSelectionChanged();
        updateConstantText(true);
    }

    protected void _constantTextChanged() {
        valueChanged();
    }

    protected void updateConstantText(boolean cleanup) {
        if (cleanup) {
            selectConstant("");
        }
    }

    public final String getConstant() {
        return constantField.getText();
    }

    /**
     * A constant "5" returns ("5", null), whatever the tree or combo hold.
     */
    public Pair<String, Object> getResult() {
        String constant = getConstant();
        if (!constant.equals("")) {
            return new Pair<String, Object>(constant, null);
        }
        return super.getResult();
    }

    public String getResultAsLabel() {
        String constant = getConstant();
        if (!constant.equals("")) {
            return constant;
        }
        return super.getResultAsLabel();
    }

}
