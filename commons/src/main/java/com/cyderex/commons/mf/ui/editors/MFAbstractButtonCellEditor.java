package com.cyderex.commons.mf.ui.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A cell editor that is a button (e.g. a check box): a mouse press on it is handed to the
 * subclass, which sets the new value and reports the press finished (the value is applied and
 * the editor closes, so the button's own toggle on release never happens).
 */
public abstract class MFAbstractButtonCellEditor extends CellEditor {

	public MFAbstractButtonCellEditor(Composite parent) {
		super(parent);
	}

	/** The SWT style of the button (e.g. SWT.CHECK). */
	protected abstract int getButtonStyle();

	/** The button was pressed with the mouse. */
	protected abstract void buttonPressedByMouse();

	protected final Button getButton() {
		return (Button) getControl();
	}

	@Override
	protected Control createControl(Composite parent) {
		Button button = new Button(parent, getButtonStyle());
		button.addListener(SWT.MouseDown, event -> {
			if (event.button == 1) {
				buttonPressedByMouse();
			}
		});
		return button;
	}

	/** Applies the value set and closes the editor. */
	protected void fireButtonPressedFinished() {
		fireApplyEditorValue();
		deactivate();
	}

	@Override
	protected void doSetFocus() {
		getButton().setFocus();
	}
}
