/*
 * Update strategy for app views that reacts only to the login attribute: just before it changes,
 * the login panel named by the new value is scheduled for post-update.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.ILoginPanel;

public final class AppViewUpdateStrategy extends AbstractInteractionElementUpdateStrategy<IAppView> {
	
	@Override
	void doAdded(IAppView elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) { }
	
	@Override
	void doAboutToSetAttribute(IAppView elem, String name, String value, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		if ("login".equals(name)) {
			// The new value is an element id, and the cast assumes it names a login panel. An id
			// that finds no element leaves nothing to schedule.
			ILoginPanel newLoginPanel = (ILoginPanel) elem.getElementById(value);
			if (newLoginPanel != null) {
				updater.prepareToPostUpdate(newLoginPanel, this.getClass(), debugInfo);
			}
		}
	}
	
	@Override
	void doAboutToDelete(IAppView appView, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) { }
	
}
