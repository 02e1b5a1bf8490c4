package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.model.IEvent;

/**
 * The update strategy for generic {@link IEvent}s, used by all event types that
 * don't have their specific update strategy
 */
public final class EventUpdateStrategy extends AbstractEventUpdateStrategy<IEvent<?>> {

	/**
	 * Prepares the removal of the associated layout event as well
	 */
	@Override
	void doAboutToDelete(IEvent<?> event, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
		// Every layout event indexed under this event's id by the layoutEvents key is deleted
		// along with the event. When none match, the selection is empty.
		String eventId = event.valueOf("@id");
		updater.prepareToDelete(event.selectElements("key('layoutEvents', '" + eventId + "')"),
				getClass(), debugInfo);
	}

	/**
	 * Empty
	 */
	@Override
	void doAboutToSetAttribute(IEvent<?> elem, String name, String value, MFUpdater updater,
			MFUpdaterDebugInfo debugInfo) {}

	/**
	 * Empty
	 */
	@Override
	void doAdded(IEvent<?> elem, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {}

}
