/*
 * Post-update strategy for on-select events; its doPostUpdate2 hook records no operations into the
 * batch it is given.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IOnSelectEvent;

public final class OnSelectEventPostUpdateStrategy extends EventPostUpdateStrategy<IOnSelectEvent> {

	@Override
	protected void doPostUpdate2(final IOnSelectEvent event, final IMFRootElement root, final RedoUndoOperations operations) {
	}

}
