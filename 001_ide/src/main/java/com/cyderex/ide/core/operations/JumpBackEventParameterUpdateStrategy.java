/*
 * Update strategy for jump-back event parameters whose delete hook is empty; all other behaviour
 * comes from the event-parameter base strategy.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IJumpBackEventParameter;

public final class JumpBackEventParameterUpdateStrategy extends
		AbstractEventParameterUpdateStrategy<IJumpBackEventParameter> {

	@Override
	void doAboutToDelete(IJumpBackEventParameter element,
			MFUpdater updater, MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {
		// NOTHING TO DO
	}

}
