/*
 * Default-status item for default elements that also disables itself when the element has no
 * parent default element reference.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IDefaultElementReference;

import java.util.List;

import javax.annotation.Nonnull;

public final class DefaultStatusPropertyItem extends
		AbstractDefaultStatusPropertyItem {

	public DefaultStatusPropertyItem(int externalEditorsCount) {
		// When no attribute name is given, the class's simple name is used.
		this(DefaultStatusPropertyItem.class.getSimpleName(),
				externalEditorsCount);
	}

	public DefaultStatusPropertyItem(String attrName, int externalEditorsCount) {
		super(attrName, "Default", externalEditorsCount);
	}

	@Override
	protected boolean isDefault(@Nonnull IMFElement model) {
		return ((IDefaultElement) model).isDefault();
	}

	@Override
	protected void handlePostRefresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		super.handlePostRefresh(models, model, commonParent, data);
		IDefaultElement elem = (IDefaultElement) model;
		IDefaultElementReference holderRef = elem
				.getParentDefaultElementReference();
		// Enabled only when a parent reference exists. The cast above assumes the model is an
		// IDefaultElement.
		setEnabled(holderRef != null);
	}
}
