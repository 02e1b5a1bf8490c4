/*
 * Before a service view is deleted, queues its service ports and jobs for deletion as well. Adding
 * a view or setting its attributes triggers nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IServiceView;

public final class ServiceViewUpdateStrategy extends AbstractInteractionElementUpdateStrategy<IServiceView> {

	/*--[ public methods ]-----------------------------------------*/

	@Override
	void doAdded(IServiceView sView, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo info) {
		//nothing to do
	}

	@Override
	void doAboutToDelete(IServiceView sView, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo info) {
		// Both lists are passed to the updater under this strategy's class, ports first and then
		// jobs.
		updater.prepareToDelete(sView.getServicePortList(), getClass(), info);
		updater.prepareToDelete(sView.getJobList(), getClass(), info);
	}

	@Override
	void doAboutToSetAttribute(IServiceView sView, String attName, String attValue, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo info) {
		//nothing to do
	}

}
