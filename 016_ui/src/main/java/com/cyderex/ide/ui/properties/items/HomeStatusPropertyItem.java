/*
 * Three-state boolean item for the "home" flag of a home view element. The state comes from
 * isHome, and the item is enabled only while the element has a parent home view element reference.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State;
import com.cyderex.ide.model.IHomeViewElement;
import com.cyderex.ide.model.IHomeViewElementReference;

import java.util.List;

public final class HomeStatusPropertyItem extends NewBooleanPropertyItem {

	/**
	 * Create an instance of <code>HomeStatusPropertyItem</code>
	 * 
	 * @param externalEditorsCount 
	 * 
	 */
	public HomeStatusPropertyItem(final int externalEditorsCount) {
		super("home", "Home", externalEditorsCount);
	}

	@Override
	protected State getSingleState(IMFElement model, Object data) {
		// No selected model gives the unknown state; otherwise the model is cast to
		// IHomeViewElement.
		if (model == null) {
			return State.UNKNOWN;
		} else {
			if (((IHomeViewElement) model).isHome()) {
				return State.CHECKED;
			} else {
				return State.UNCHECKED;
			}
		}
	}
	
	@Override
	protected void handlePostRefresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		super.handlePostRefresh(models, model, commonParent, data);
		// Applied after the base refresh, so this enabling decision is made last.
		IHomeViewElementReference holderRef = model == null ? null : ((IHomeViewElement)model).getParentHomeViewElementReference();
		setEnabled(holderRef != null);
	}

}
