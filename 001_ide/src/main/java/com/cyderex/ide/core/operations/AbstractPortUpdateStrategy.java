/*
 * Before a port's definition attribute changes, schedules a post-update of its parent module under
 * this strategy's class. It then passes every attribute change, that one included, to the subclass
 * hook.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.model.IPort;

abstract class AbstractPortUpdateStrategy<P extends IPort<?>> extends AbstractInteractionElementUpdateStrategy<P> {
	
	@Override
	final void doAboutToSetAttribute(P portDefinition, String name, String oldVal, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
		if ("definition".equals(name)) {
			updater.prepareToPostUpdate(portDefinition.getParentModule(), getClass(), debugInfo);
		}
		doAboutToSetAttributeToPort(portDefinition, name, oldVal, updater, debugInfo);
	}

	/**
	 * Subclass hook, called for each attribute about to be set.
	 */
	abstract void doAboutToSetAttributeToPort(P portDefinition, String name, String oldVal, MFUpdater updater, MFUpdaterDebugInfo debugInfo);
}
