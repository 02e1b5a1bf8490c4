/*
 * Clipboard handler for restriction conditions that declares no child node types and redirects
 * pastes. When the target is a restriction container holding a restriction, the copied element is
 * pasted into that restriction.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDataServiceRestrictionContainer;

import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

abstract class AbstractRestrictionConditionClipboardHandler extends AbstractWebMLElementClipboardHandler {

	public AbstractRestrictionConditionClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlerMap, Class<? extends IMFElement> expectedClass) {
		super(handlerMap, expectedClass);
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childNodeTypesMap) {
		// NOP
	}

	@Override
	public final Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext context,
			String pathToUnit, IMFElement target, String idPrefix, IProgressMonitor monitor) {
		IMFElement realTarget = target;
		// A container with no restriction yet stays the target, so the element is pasted into the
		// container itself.
		if (realTarget instanceof IDataServiceRestrictionContainer) {
			IDataServiceRestriction restriction = ((IDataServiceRestrictionContainer) realTarget).getDataServiceRestriction();
			if (restriction != null) {
				realTarget = restriction;
			}
		}

		// Building the pasted pair is left to the inherited implementation, which receives the
		// redirected target.
		return super.getElementToPaste(copy, context, pathToUnit, realTarget, idPrefix, monitor);
	}
}
