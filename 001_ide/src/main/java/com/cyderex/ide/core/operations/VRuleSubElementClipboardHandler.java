/*
 * Adds no behaviour of its own: the constructor passes the handler map and element class unchanged
 * to the inherited clipboard handling.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

public final class VRuleSubElementClipboardHandler extends AbstractSubVRuleClipboardHandler {

	public VRuleSubElementClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> map, Class<? extends IMFElement> imfElementClz) {
		super(map, imfElementClz);
	}

}
