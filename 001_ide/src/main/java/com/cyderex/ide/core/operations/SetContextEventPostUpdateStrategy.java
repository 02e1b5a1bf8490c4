package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ISetContextEvent;

/**
 * Adds no event-specific post update step beyond the behaviour inherited from
 * EventPostUpdateStrategy.
 */
public final class SetContextEventPostUpdateStrategy extends EventPostUpdateStrategy<ISetContextEvent> {

	@Override
	protected void doPostUpdate2(ISetContextEvent event, IMFRootElement root, RedoUndoOperations undoRedoOperations) {
		// set context events do not have dependent elements to be updated
	}

}
