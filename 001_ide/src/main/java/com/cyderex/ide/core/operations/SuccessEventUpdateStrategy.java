/*
 * Update strategy for success events whose attribute-set, delete and add hooks are all empty, so
 * changes to such events trigger nothing beyond what the base class does.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.ISuccessEvent;

public final class SuccessEventUpdateStrategy extends
		AbstractActionEventUpdateStrategy<ISuccessEvent> {

	@Override
	void doAboutToSetAttributeToPort(ISuccessEvent actionEvent, String name,
			String value, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

	@Override
	void doAboutToDelete(ISuccessEvent elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

	@Override
	void doAdded(ISuccessEvent elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}
}
