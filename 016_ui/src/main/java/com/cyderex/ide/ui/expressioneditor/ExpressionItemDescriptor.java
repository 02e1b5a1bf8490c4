/*
 * Holds what describes one kind of expression item in final fields: a title, arrays of values and
 * labels, and the dialog class used to edit an item. The arrays are stored and returned as given,
 * not copied, so changes by a caller show through the descriptor.
 */
package com.cyderex.ide.ui.expressioneditor;

import com.cyderex.ide.ui.dialogs.AbstractEditItemDialog;

public final class ExpressionItemDescriptor {

	private final String	expTitle;
	private final String[]	values;
	private final String[]	labels;
	private final Class<? extends AbstractEditItemDialog>	editItemDialogClass;


	public ExpressionItemDescriptor(String expTitle, String[] values,
			String[] labels, Class<? extends AbstractEditItemDialog> editItemDialogClass) {
		this.expTitle = expTitle;
		this.values = values;
		this.labels = labels;
		this.editItemDialogClass = editItemDialogClass;
	}
	
	public Class<? extends AbstractEditItemDialog> getEditItemDialogClass() {
		return editItemDialogClass;
	}

	public String getExpTitle() {
		return this.expTitle;
	}
	public String[] getValues() {
		return this.values;
	}
	public String[] getLabels() {
		return this.labels;
	}
}
