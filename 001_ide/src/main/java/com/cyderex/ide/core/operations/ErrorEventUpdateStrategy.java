package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.model.IErrorEvent;

/**
 * The update strategy for {@link IErrorEvent}s 
 */
public final class ErrorEventUpdateStrategy extends AbstractActionEventUpdateStrategy<IErrorEvent> {

	/**
	 * Empty
	 */
	@Override
	void doAboutToSetAttributeToPort(IErrorEvent actionEvent, String name, String value, MFUpdater updater,
			MFUpdaterDebugInfo debugInfo) {}

	/**
	 * Empty
	 */
	@Override
	void doAboutToDelete(IErrorEvent elem, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {}

	/**
	 * Empty
	 */
	@Override
	void doAdded(IErrorEvent elem, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {}

}
