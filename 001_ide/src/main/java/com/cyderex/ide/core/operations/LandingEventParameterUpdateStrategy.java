/*
 * Update strategy for landing event parameters whose delete hook does nothing, leaving all other
 * behaviour to the event-parameter base strategy.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.ILandingEventParameter;

public final class LandingEventParameterUpdateStrategy extends
		AbstractEventParameterUpdateStrategy<ILandingEventParameter> {

	@Override
	void doAboutToDelete(ILandingEventParameter element,
			MFUpdater updater, MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {		
	}

}
