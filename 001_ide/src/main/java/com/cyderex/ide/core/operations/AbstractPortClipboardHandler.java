/*
 * Clipboard handler for ports. Ports can never be cut, copy no attributes and register no child
 * node types. Deletion requires both the inherited check and the action-event handler's
 * doCanDelete check.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IPortDefinitionReference;

import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class AbstractPortClipboardHandler<P extends IPort<?>> extends
		AbstractInteractionModelElementClipboardHandler {

	protected AbstractPortClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> delegates,
			Class<? extends IMFElement> publicType) {
		super(delegates, publicType);
	}

	public final boolean canCut(IMFElement port, Set<IMFElement> selection) {
		return false;
	}

	@Override
	public final boolean canDelete(IMFElement port, Set<IMFElement> selection) {
		if (!super.canDelete(port, selection)) {
			return false;
		}
		// The port is cast to IPortDefinitionReference, so any element reaching this call must
		// implement it or a ClassCastException follows.
		return AbstractActionEventClipboardHandler.doCanDelete(
				(IPortDefinitionReference) port, selection);
	}

	final void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
	}

	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypes) {
	}
}
