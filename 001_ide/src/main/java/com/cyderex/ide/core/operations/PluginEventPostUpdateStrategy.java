/*
 * Post-update strategy for plugin events whose event-specific step does nothing, leaving the
 * post-update to what EventPostUpdateStrategy does itself.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IPluginEvent;

public final class PluginEventPostUpdateStrategy extends EventPostUpdateStrategy<IPluginEvent> {

	@Override
	protected void doPostUpdate2(IPluginEvent myElem, IMFRootElement rootElem, RedoUndoOperations redoUndoOperations) {
		// Nothing to do
	}
}
