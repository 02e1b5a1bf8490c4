/*
 * Post-update step for landing events whose doPostUpdate2 is empty, so no landing-specific
 * follow-up operations are recorded.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ILandingEvent;

public final class LandingEventPostUpdateStrategy extends EventPostUpdateStrategy<ILandingEvent> {

	@Override
	protected void doPostUpdate2(ILandingEvent element,
			IMFRootElement rootElement, RedoUndoOperations redoUndoOperations) {
	}
}
