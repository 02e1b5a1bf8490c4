/*
 * Update strategy for landing events that acts only when one is about to be deleted. It then
 * queues, for post-update, the elements that the jumpEventsByLandingEvent key returns for the
 * event's id.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.ILandingEvent;

public final class LandingEventUpdateStrategy extends AbstractEventUpdateStrategy<ILandingEvent> {

	@Override
	void doAboutToDelete(ILandingEvent landingEvent, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {
		String id = landingEvent.valueOf("@id");
		// The id is placed inside single quotes in the key() expression; for example, id ev1 gives
		// key('jumpEventsByLandingEvent','ev1'), and every element it selects is queued for
		// post-update.
		updater.prepareToPostUpdate(
				updater.getRootElement().selectElements(
						"key('jumpEventsByLandingEvent','" + id + "')"), this
						.getClass(), mFUpdaterDebugInfo);
	}

	@Override
	void doAboutToSetAttribute(ILandingEvent element, String name,
			String value, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {		
	}

	@Override
	void doAdded(ILandingEvent element, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {		
	}

}
