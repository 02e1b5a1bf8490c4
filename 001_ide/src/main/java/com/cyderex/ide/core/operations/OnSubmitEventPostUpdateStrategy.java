/*
 * Post-update strategy for on-submit events; its doPostUpdate2 hook records no operations into the
 * batch it is given.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IOnSubmitEvent;

public final class OnSubmitEventPostUpdateStrategy extends EventPostUpdateStrategy<IOnSubmitEvent> {

	@Override
	protected void doPostUpdate2(final IOnSubmitEvent event, final IMFRootElement root, final RedoUndoOperations operations) {
	}

}
