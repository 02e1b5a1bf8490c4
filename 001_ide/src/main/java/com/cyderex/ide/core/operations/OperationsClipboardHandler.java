/*
 * Clipboard handler for a bag of operations; through getUnitPublicType it tells
 * PluginComponentBagClipboardHandler that the bag's units are IOperation elements.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IOperation;

import java.util.Map;

public final class OperationsClipboardHandler extends PluginComponentBagClipboardHandler {

	public OperationsClipboardHandler(final Map<Class<? extends IMFElement>, IMFClipboardHandler> activeRegistry, final Class<? extends IMFElement> modelClass) {
		super(activeRegistry, modelClass);
	}

	@Override
	Class<? extends IMFElement> getUnitPublicType() {
		return IOperation.class;
	}

}
