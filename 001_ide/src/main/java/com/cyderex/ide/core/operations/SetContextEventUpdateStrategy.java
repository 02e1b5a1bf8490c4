package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.ISetContextEvent;

/**
 * All three hooks are empty, so adding, deleting or changing an attribute of a set context event
 * schedules no event-specific updates.
 */
public final class SetContextEventUpdateStrategy extends AbstractEventUpdateStrategy<ISetContextEvent> {

	/*--[ public methods ]-----------------------------------------*/

	@Override
	void doAdded(ISetContextEvent event, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo info) {
		// set context events do not have dependent elements to be updated
	}

	@Override
	void doAboutToDelete(ISetContextEvent event, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo info) {
		// set context events do not have dependent elements to be updated
	}

	@Override
	public void doAboutToSetAttribute(ISetContextEvent event, String attName, String attValue, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo info) {
		// set context events do not have dependent elements to be updated
	}

}
