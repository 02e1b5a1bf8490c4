package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IBPMResource;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * BPM Resources clipboard handler.
 *
 */
public final class BPMResourcesClipboardHandler extends AbstractWebMLElementClipboardHandler {

	public BPMResourcesClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
		// The container accepts only IBPMResource children.
		addChildNodeType(childNodeTypesMap, IBPMResource.class);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
	}

	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		// This function is not allowed for bpm:resources
		return false;
	}

	/**
	 * Unlike the single-resource handler, the container also refuses delete, so cut, copy and
	 * delete are all blocked.
	 */
	@Override
	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		// This function is not allowed for bpm:resources
		return false;
	}

	public boolean canCopy(IMFElement elem, Set<IMFElement> selection) {
		// This function is not allowed for bpm:resources
		return false;
	}

}
