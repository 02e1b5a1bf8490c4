/*
 * Update strategy for input ports whose three hooks, for attribute changes, deletion and addition,
 * are all empty, so this class queues no post-update work for an input port.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IInputPort;

public final class InputPortUpdateStrategy extends AbstractPortUpdateStrategy<IInputPort> {

	@Override
	void doAboutToSetAttributeToPort(IInputPort element, String name,
			String value, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {		
	}

	@Override
	void doAboutToDelete(IInputPort element, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {
		
	}

	@Override
	void doAdded(IInputPort element, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {		
	}

}
