/*
 * Update strategy for plugin events in which all three event-specific hooks do nothing: one for an
 * attribute about to change, one for an added element and one for an element about to be deleted.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IPluginEvent;

public final class PluginEventUpdateStrategy extends AbstractEventUpdateStrategy<IPluginEvent> {

	@Override
	void doAboutToSetAttribute(IPluginEvent myElem, String attrName, String value, MFUpdater mfUpdater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// NOP
	}

	@Override
	void doAdded(IPluginEvent myElem, MFUpdater mfUpdater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// NOP
	}

	@Override
	void doAboutToDelete(IPluginEvent myElem, MFUpdater mfUpdater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// NOP
	}
}
