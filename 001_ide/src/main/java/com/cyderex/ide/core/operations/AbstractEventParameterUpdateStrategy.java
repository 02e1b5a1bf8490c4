/*
 * Base for event-parameter update strategies. Before a parameter is deleted it schedules a
 * post-update of the owning event and then hands control to the subclass hook.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IEventParameter;

abstract class AbstractEventParameterUpdateStrategy<E extends IEventParameter>
		extends AbstractWebMLUpdateStrategy<E> {

	@Override
	public final void aboutToDelete(E parameter, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// The parent event is queued first; subclasses cannot skip this because the method is
		// final.
		updater.prepareToPostUpdate(parameter.getParentEvent(), getClass(),
				debugInfo);

		doAboutToDelete(parameter, updater, debugInfo);
	}

	abstract void doAboutToDelete(E parameter, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo);
}
