/*
 * Post-update strategy for error events, repairing their outgoing links after a model change.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IErrorFlow;

/**
 * Post update strategy class for {@link IErrorEvent}s
 */
public final class ErrorEventPostUpdateStrategy extends AbstractActionEventPostUpdateStrategy<IErrorEvent> {

	@Override
	void doPostUpdateActionEvent(IErrorEvent actionEvent, IMFRootElement rootElement, RedoUndoOperations operations) {
		// Outgoing navigation flows are repaired against the error flow type first, then outgoing
		// action flows are fixed.
		fixOutgoingNavigationFlow(actionEvent, IErrorFlow.class, rootElement, operations);
		fixOutgoingActionFlow(actionEvent, rootElement, operations);
	}
}
