/*
 * Shows whether an element contributes landmarks as a three-state checkbox: UNKNOWN for no model,
 * otherwise CHECKED or UNCHECKED from contributeLandmarks. The attribute name and label come from
 * the given clipboard attribute descriptor. After each refresh the checkbox is enabled only when
 * the element has a parent landmark elements reference. Both overrides cast the model to
 * IGenericLandmarkContributor, so any other model type throws ClassCastException.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.ILandmarkElementsReference;

import java.util.List;

abstract class AbstractLandmarkStatusPropertyItem extends
		NewBooleanPropertyItem {

	public AbstractLandmarkStatusPropertyItem(
			IClipboardAttributeDescriptor attributeDescriptor,
			int externalEditorsCount) {
		super(attributeDescriptor.getAttributeName(), attributeDescriptor
				.getLabel(), externalEditorsCount);
	}

	@Override
	protected final TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(
			IMFElement model, Object data) {
		if (model == null) {
			return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNKNOWN;
		}
		if (((IGenericLandmarkContributor) model).contributeLandmarks()) {
			return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
		}
		return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
	}

	@Override
	protected final void handlePostRefresh(List<IMFElement> models,
			IMFElement model, IMFElement commonParent, Object data) {
		// The superclass refresh runs first, then the enabled state is set. A null model leaves
		// the checkbox disabled.
		super.handlePostRefresh(models, model, commonParent, data);
		ILandmarkElementsReference holderRef = model == null ? null
				: ((IGenericLandmarkContributor) model)
						.getParentLandmarkElementsReference();
		setEnabled(holderRef != null);
	}

}
