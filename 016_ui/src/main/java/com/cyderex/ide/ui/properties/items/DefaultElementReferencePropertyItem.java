/*
 * Reference item bound to the fixed attribute "default", with its own jump tooltip and a check
 * that the refreshed model is a default element reference.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IDefaultElementReference;

import java.util.List;

public final class DefaultElementReferencePropertyItem extends
		SimpleElementReferencePropertyItem {
	public DefaultElementReferencePropertyItem(String labelText,
			int externalEditorsCount) {
		super("default", labelText, externalEditorsCount);
	}

	@Override
	protected String getJumpTooltip() {
		return "Go to default element";
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		// A null model passes; any other model that is not an IDefaultElementReference throws
		// IllegalArgumentException before the inherited refresh runs.
		Preconditions.checkArgument(model == null || model instanceof IDefaultElementReference);
		super.refresh(models, model, commonParent, data);
	}

}
