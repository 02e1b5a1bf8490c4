/*
 * After a success event changes, repairs its outgoing navigation flows of the success-flow type
 * and then its outgoing action flow, adding the resulting operations to the shared redo and undo
 * set.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessFlow;

public final class SuccessEventPostUpdateStrategy
		extends
		AbstractActionEventPostUpdateStrategy<ISuccessEvent> {

	@Override
	void doPostUpdateActionEvent(
			ISuccessEvent actionEvent,
			IMFRootElement rootElement,
			RedoUndoOperations operations) {
		fixOutgoingNavigationFlow(
				actionEvent,
				ISuccessFlow.class,
				rootElement,
				operations);
		fixOutgoingActionFlow(
				actionEvent,
				rootElement,
				operations);
	}

}
