/*
 * Update strategy for jump events that acts only when the backward attribute is set, queuing the
 * event itself for the post-update pass that rechecks its target references.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IJumpEvent;

public final class JumpEventUpdateStrategy extends AbstractEventUpdateStrategy<IJumpEvent> {

	@Override
	void doAboutToDelete(IJumpEvent element, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {		
	}

	@Override
	public void doAboutToSetAttribute(IJumpEvent element, String name,
			String value, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {
		// Any other attribute name schedules nothing, and the deletion and addition hooks are
		// empty.
		if (JumpEventClipboardHandler.BACKWARD.getAttributeName()
				.equals(name)) {
			updater.prepareToPostUpdate(element, this.getClass(),
					mFUpdaterDebugInfo);
		} 		
	}

	@Override
	void doAdded(IJumpEvent element, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {		
	}

}
