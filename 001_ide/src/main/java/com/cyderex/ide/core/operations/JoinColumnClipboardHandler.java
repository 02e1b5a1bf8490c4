/*
 * Clipboard handler for join columns, which have no child node types and copy one attribute: the
 * id reference named attribute, in the mapping group.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;

public final class JoinColumnClipboardHandler extends
		UnmodifiableWithoutIdClipboardHandler {

	public JoinColumnClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attrs) {
		// No superclass method is called here, so this id-ref descriptor is the only attribute
		// copied; its third argument is true, while the other id-ref descriptors in this package
		// pass false.
		attrs.add(new ClipboardIdRefsAttributeDescriptor(
				"attribute", "Attribute", true,
				WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
	}

	/**
	 * Left empty, so no child node types are mapped for a join column.
	 */
	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> nodes) {
	}
}
