/*
 * A bag handler whose child-node types map is left empty. The method is final, so subclasses
 * cannot register child types.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

abstract class AbstractDynamicBagClipboardHandler extends AbstractBagClipboardHandler {

	public AbstractDynamicBagClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	final void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> map) {
	}

}
