package com.cyderex.mf.ui.widgets;

import com.cyderex.mf.core.IModelElement;

import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * A hyperlink enabled for the bound element (its action is the caller's); its tooltip shows the
 * property value.
 */
public class HyperlinkModelBinding extends WidgetModelBinding<Hyperlink, HyperlinkModelBinding> {

	HyperlinkModelBinding(WidgetModelBinder binder, Hyperlink link) {
		super(binder, link);
	}

	@Override
	protected void hook() {
	}

	@Override
	protected boolean isEditing() {
		return false;
	}

	@Override
	protected void show(IModelElement elem) {
		String v = readValue(elem);
		widget.setToolTipText(v.isEmpty() ? null : v);
	}
}
