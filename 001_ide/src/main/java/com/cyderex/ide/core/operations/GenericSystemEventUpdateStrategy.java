/*
 * Update strategy for generic system events whose three event-specific hooks, for attribute set,
 * addition and deletion, are empty. Any work on these events therefore comes only from the
 * inherited event strategy.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IGenericSystemEvent;

public final class GenericSystemEventUpdateStrategy extends
		AbstractEventUpdateStrategy<IGenericSystemEvent> {

	@Override
	void doAboutToSetAttribute(IGenericSystemEvent myElem, String attrName, String value,
			MFUpdater mfUpdater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// NOP
	}

	@Override
	void doAdded(IGenericSystemEvent myElem, MFUpdater mfUpdater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// NOP
	}

	@Override
	void doAboutToDelete(IGenericSystemEvent notificationEvent, MFUpdater mfUpdater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// NOP
	}
}
