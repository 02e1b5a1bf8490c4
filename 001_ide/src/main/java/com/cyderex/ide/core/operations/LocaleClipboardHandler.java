/*
 * Clipboard handler for locales. It copies the language and country attributes and
 * pattern-configuration children, and refuses cut while leaving the other permission checks to the
 * base handler.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IPatternConfiguration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LocaleClipboardHandler extends AbstractWebMLElementClipboardHandler {

	public LocaleClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> elementPublicType) {
		super(handlers, elementPublicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) {
		// Registering the pattern-configuration type lets those child elements travel with a
		// copied locale.
		addChildNodeType(map, IPatternConfiguration.class);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		list.add(new ClipboardAttributeDescriptor("language", "Language",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		list.add(new ClipboardAttributeDescriptor("country", "Country",
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
	}

	/**
	 * Returns false for every element and selection.
	 */
	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return false;
	} 
}
