/*
 * Post-update hook for sub events that returns null for every sub event and root, producing no
 * RedoUndoOperations object.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ISubEvent;

public final class SubEventPostUpdateStrategy extends AbstractWebModelElementPostUpdateStrategy<ISubEvent> {

	@Override
	RedoUndoOperations postUpdate(ISubEvent subEvent,
			IMFRootElement rootElement) {
		return null;
	}

}
