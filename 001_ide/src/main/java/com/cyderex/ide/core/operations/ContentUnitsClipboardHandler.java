/*
 * Handles clipboard copying for a container of content units. It differs from its base only in
 * naming IContentUnit as the unit public type.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IContentUnit;

import java.util.Map;

public class ContentUnitsClipboardHandler extends UnitsContainerClipboardHandler {

	public ContentUnitsClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	public Class<? extends IMFElement> getUnitPublicType() {
		return IContentUnit.class;
	}

}
