/*
 * Clipboard handler for a bag of view components; its only specialization is reporting
 * IViewComponent as the unit public type, everything else comes from the bag base class.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IViewComponent;

import java.util.Map;

public final class ViewComponentsClipboardHandler
		extends
			PluginComponentBagClipboardHandler {

	public ViewComponentsClipboardHandler(
			final Map<Class<? extends IMFElement>, IMFClipboardHandler> defaultTypesAndHandlers,
			final Class<? extends IMFElement> publicType) {
		super(defaultTypesAndHandlers, publicType);
	}

	@Override
	Class<? extends IMFElement> getUnitPublicType() {
		return IViewComponent.class;
	}
}
