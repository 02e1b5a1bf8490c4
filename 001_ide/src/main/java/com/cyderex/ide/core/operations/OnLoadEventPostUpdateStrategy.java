/*
 * Post-update strategy for on-load events; its doPostUpdate2 hook records no operations into the
 * batch it is given.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IOnLoadEvent;

public final class OnLoadEventPostUpdateStrategy extends EventPostUpdateStrategy<IOnLoadEvent> {

	@Override
	protected void doPostUpdate2(final IOnLoadEvent event, final IMFRootElement root, final RedoUndoOperations operations) {
	}

}
