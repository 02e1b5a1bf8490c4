/*
 * Configures clipboard handling for pages on top of the container handler. Every page node
 * requires a view components child, and on-select events are added to the custom public types. The
 * attribute list is inherited unchanged.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IViewComponents;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AbstractPageClipboardHandler extends
		AbstractContainerClipboardHandler {

	public AbstractPageClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> delegates, Class<? extends IMFElement> publicType) {
		super(delegates, publicType);
	}

	final void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
		super.fillAttributesToCopy(attributesToCopy);
	}

	final void fillRequiredChildNodeTypes(Set<Class<? extends IMFElement>> requiredChildNodeTypes) {
		super.fillRequiredChildNodeTypes(requiredChildNodeTypes);
		// Adding IViewComponents to the inherited set makes it a required child of page nodes,
		// alongside whatever the superclass requires.
		requiredChildNodeTypes.add(IViewComponents.class);
	}

	@Override
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> customPublicTypes) {
		super.fillCustomPublicTypes(customPublicTypes);
		customPublicTypes.add(IOnSelectEvent.class);
	}
}
