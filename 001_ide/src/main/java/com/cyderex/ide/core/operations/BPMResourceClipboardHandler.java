/*
 * Clipboard handler for a single BPM resource. It copies the UUID, path and version attributes and
 * registers no child node types. canCut and canCopy return false for any element and selection, so
 * cut and copy are refused.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * BPM Resource clipboard handler.
 *
 */
public final class BPMResourceClipboardHandler extends AbstractWebMLElementClipboardHandler {

	public BPMResourceClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * Left empty, so no child node type is registered for this element.
	 */
	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
		attributesToCopy.add(UUID_PROPERTY);
		attributesToCopy.add(PATH_PROPERTY);
		attributesToCopy.add(VERSION_PROPERTY);
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		// This function is not allowed for bpm:resource
		return false;
	}

	public boolean canCopy(IMFElement elem, Set<IMFElement> selection) {
		// This function is not allowed for bpm:resource
		return false;
	}

}
