/*
 * Update strategy for actions. Before an action is deleted, it passes the action to the
 * view-component strategy's fix-up preparation, tagged with this class; adding an action needs no
 * work.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IAction;

public final class ActionUpdateStrategy extends AbstractGenericModuleUpdateStrategy<IAction> {
	
	@Override
	void doAboutToDelete(IAction action, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		ViewComponentUpdateStrategy.prepareToPostUpdateAbleToFixComponentComputations(action, this.getClass(), updater, debugInfo);
	}
	
	@Override
	void doAdded(IAction elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) { }
	
}
