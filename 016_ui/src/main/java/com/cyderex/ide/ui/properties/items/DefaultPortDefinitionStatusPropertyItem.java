/*
 * Default-status item for action port definitions that reads the flag from the port definition's
 * isDefault; the shorter constructor supplies a fixed label.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IActionPortDefinition;

import javax.annotation.Nonnull;

public final class DefaultPortDefinitionStatusPropertyItem extends
		AbstractDefaultStatusPropertyItem {

	public DefaultPortDefinitionStatusPropertyItem(String attributeName,
			int externalEditorsCount) {
		this(attributeName, "Default Port Definition", externalEditorsCount);
	}

	public DefaultPortDefinitionStatusPropertyItem(String attributeName,
			String labelText, int externalEditorsCount) {
		super(attributeName, labelText, externalEditorsCount);
	}

	@Override
	protected boolean isDefault(@Nonnull IMFElement model) {
		// The cast assumes the model is an IActionPortDefinition; any other model throws
		// ClassCastException.
		return ((IActionPortDefinition) model).isDefault();
	}

}
