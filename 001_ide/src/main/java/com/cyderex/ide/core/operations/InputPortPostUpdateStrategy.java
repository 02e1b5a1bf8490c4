/*
 * Post-update hook for input ports that does nothing, so updates to an input port add no follow-up
 * redo/undo operations.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IInputPort;

public final class InputPortPostUpdateStrategy extends AbstractPortPostUpdateStrategy<IInputPort> {

	@Override
	void doPostUpdate(IInputPort element, IMFRootElement rootElement,
			RedoUndoOperations operations) {
	}

}
