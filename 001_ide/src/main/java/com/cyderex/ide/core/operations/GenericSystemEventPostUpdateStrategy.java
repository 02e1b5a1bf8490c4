/*
 * Post-update strategy for generic system events whose event-specific hook does nothing, so only
 * the inherited event post-update steps run.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IGenericSystemEvent;

public final class GenericSystemEventPostUpdateStrategy extends
		EventPostUpdateStrategy<IGenericSystemEvent> {

	@Override
	protected void doPostUpdate2(IGenericSystemEvent myElem,
			IMFRootElement rootElem, RedoUndoOperations redoUndoOperations) {
		// Nothing to do
	}

}
