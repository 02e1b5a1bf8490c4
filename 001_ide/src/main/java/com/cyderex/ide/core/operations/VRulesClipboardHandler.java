/*
 * Clipboard handler for a dynamic bag of rules. Whenever the superclass asks for a child's public
 * type, it answers IVRule, whatever the child element contains.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IVRule;

import java.util.Map;

import org.dom4j.Element;

public final class VRulesClipboardHandler extends AbstractDynamicBagClipboardHandler {

	public VRulesClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> map,
			Class<? extends IMFElement> imfElementClz) {
		super(map, imfElementClz);
	}

	@Override
	protected final Class<? extends IMFElement> getPublicType(Element child) {
		return IVRule.class;
	}

}
