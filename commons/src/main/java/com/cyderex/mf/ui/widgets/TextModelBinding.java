/*
 * Binds a text field to a property: each modification writes the field's text, and a refresh
 * replaces the text only when it differs from the stored value.
 */
package com.cyderex.mf.ui.widgets;

import com.cyderex.mf.core.IModelElement;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

/**
 * A text field showing a property; a user change is written at once.
 */
public class TextModelBinding extends WidgetModelBinding<Text, TextModelBinding> {

	TextModelBinding(WidgetModelBinder binder, Text text) {
		super(binder, text);
	}

	@Override
	protected void hook() {
		// Modify also fires when show sets the text, but writeValue ignores it because the refresh
		// flag is set.
		widget.addListener(SWT.Modify, e -> writeValue(widget.getText()));
		widget.setEditable(!binder.isReadOnly());
	}

	@Override
	protected boolean isEditing() {
		return false;
	}

	@Override
	protected void show(IModelElement elem) {
		String v = readValue(elem);
		if (!widget.getText().equals(v)) {
			widget.setText(v);
		}
	}
}
