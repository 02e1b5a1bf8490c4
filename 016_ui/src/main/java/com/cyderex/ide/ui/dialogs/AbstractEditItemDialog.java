package com.cyderex.ide.ui.dialogs;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Dialog editing one item of an expression (made by the expression editor with its shell, the
 * manager the editor was given and the item's value). Its result is the new value and its label.
 * The controls are set from the value once the dialog is created.
 */
public abstract class AbstractEditItemDialog extends SelectionStatusDialog {

	private final Object manager;

	public AbstractEditItemDialog(Shell parentShell, Object manager, String title) {
		super(parentShell);
		this.manager = manager;
		setTitle(title);
		setStatusLineAboveButtons(true);
	}

	protected final Object getManager() {
		return manager;
	}

	@Override
	public void create() {
		super.create();
		resetWidgets();
	}

	/** Sets the controls from the value being edited. */
	public abstract void resetWidgets();

	/** Whether the controls hold a valid item. */
	public abstract boolean isValid();
}
