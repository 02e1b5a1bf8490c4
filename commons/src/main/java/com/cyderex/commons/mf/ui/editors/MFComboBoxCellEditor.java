package com.cyderex.commons.mf.ui.editors;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.google.common.base.Function;

/**
 * A combo box cell editor (value: the index of the chosen item) whose items can depend on the row being edited: with
 * a dynamic items provider, the items are asked for (with the row's element) each time the editor opens.
 */
public class MFComboBoxCellEditor extends ComboBoxCellEditor {

	private final boolean dynamicItems;
	private Function<Object, String[]> dynamicItemsProvider;

	public MFComboBoxCellEditor(Composite parent, String[] items, int style) {
		this(parent, items, style, false);
	}

	/** @param dynamicItems whether the items are computed again whenever the editor opens */
	public MFComboBoxCellEditor(Composite parent, String[] items, int style, boolean dynamicItems) {
		super(parent, items, style);
		this.dynamicItems = dynamicItems;
	}

	public void setDynamicItemsProvider(Function<Object, String[]> dynamicItemsProvider) {
		this.dynamicItemsProvider = dynamicItemsProvider;
	}

	public boolean isDynamicItems() {
		return dynamicItems;
	}

	@Override
	public void activate() {
		if (dynamicItems && dynamicItemsProvider != null) {
			String[] items = dynamicItemsProvider.apply(getEditedElement());
			setItems(items != null ? items : new String[0]);
		}
		super.activate();
	}

	/** The element of the selected row of the table or tree the editor works in, null if none. */
	protected Object getEditedElement() {
		Control control = getControl();
		Composite parent = control != null ? control.getParent() : null;
		if (parent instanceof Table) {
			TableItem[] selection = ((Table) parent).getSelection();
			return selection.length == 1 ? selection[0].getData() : null;
		}
		if (parent instanceof Tree) {
			TreeItem[] selection = ((Tree) parent).getSelection();
			return selection.length == 1 ? selection[0].getData() : null;
		}
		return null;
	}
}
