/*
 * Maps a model to a three-state checkbox value: a null model shows UNKNOWN, otherwise the
 * subclass's isDefault answer gives CHECKED or UNCHECKED. The state method is final, so subclasses
 * supply only that test.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import javax.annotation.Nonnull;

abstract class AbstractDefaultStatusPropertyItem extends
		NewBooleanPropertyItem {

	public AbstractDefaultStatusPropertyItem(String attrName, String labelText,
			int externalEditorsCount) {
		super(attrName, labelText, externalEditorsCount);
	}

	@Override
	protected final TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
			IMFElement model, Object data) {
		if (model == null) {
			return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNKNOWN;
		}
		if (isDefault(model)) {
			return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
		}
		return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
	}

	/**
	 * Called only with a non-null model.
	 */
	protected abstract boolean isDefault(@Nonnull IMFElement model);

}
