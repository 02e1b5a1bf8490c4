/*
 * After a jump event changes, clears its target and backTarget references when they no longer fit,
 * recording each clearing in the redo/undo operations.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandingEvent;

public final class JumpEventPostUpdateStrategy extends
		EventPostUpdateStrategy<IJumpEvent> {

	@Override
	protected void doPostUpdate2(IJumpEvent element,
			IMFRootElement rootElement, RedoUndoOperations redoUndoOperations) {
		boolean backward = element.isBackward();
		for (String attributeName : new String[] {
				JumpEventClipboardHandler.TARGET_EVENT.getAttributeName(),
				JumpEventClipboardHandler.BACK_TARGET_EVENT
						.getAttributeName() }) {
			String attributeRef = element.valueOf("@"+attributeName);
			// A reference that is missing or empty is left alone.
			if (!Strings.isNullOrEmpty(attributeRef)) {
				IMFElement targetElement = element.getElementById(attributeRef);
				// A reference is cleared if it resolves to anything other than a landing event,
				// including nothing at all, or if the jump is backward. For example, with backward
				// true both non-empty references are cleared; with backward false, a target naming
				// a landing event stays.
				if (!(targetElement instanceof ILandingEvent) || backward) {
					Operations.changeAttributeValue(element,
							attributeName, null, redoUndoOperations,
							rootElement);
				}
			}
		}
	}
}
