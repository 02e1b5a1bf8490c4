/*
 * Reacts to toolbar edits by scheduling post-updates. Changing the overrides attribute schedules
 * every screen reachable from the toolbar's parent, and adding a nested toolbar schedules its
 * top-level panel.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenContainer;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IScreenSetContainer;
import com.cyderex.ide.model.IToolbar;

public final class ToolbarUpdateStrategy extends
		AbstractInteractionElementUpdateStrategy<IToolbar> {

	/**
	 * Deleting a toolbar schedules nothing.
	 */
	@Override
	void doAboutToDelete(IToolbar elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

	@Override
	void doAboutToSetAttribute(IToolbar elem, String name, String value,
			MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		if ("overrides".equals(name)) {
			postUpdateScreens(elem.getParentElement(), updater, getClass(), debugInfo);
		}
	}

	/**
	 * Schedules each screen directly under the container and recurses into screen sets. For
	 * example, a parent holding set S with screens X and Y gets X, Y and the screens of any set
	 * nested in S scheduled.
	 */
	private static void postUpdateScreens(IMFElement parentElement,
			MFUpdater updater, Class<?> sourceClass, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		if (parentElement instanceof IScreenContainer) {
			for (IScreen screen : ((IScreenContainer) parentElement)
					.getScreenList()) {
				updater.prepareToPostUpdate(screen, sourceClass, debugInfo);
			}
		}
		if (parentElement instanceof IScreenSetContainer) {
			for (IScreenSet screenSet : ((IScreenSetContainer) parentElement)
					.getScreenSetList()) {
				postUpdateScreens(screenSet, updater, sourceClass, debugInfo);
			}
		}
	}

	@Override
	void doAdded(IToolbar elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// A top-level toolbar needs no follow-up; for a nested one, the enclosing panel is looked
		// up, content pages included.
		if (!elem.isTopLevel()) {
			// Schedule a post-update of the top-level panel
			IGenericPanelLike top = WebModelHelper
					.getTopLevelGenericPanelLikeIncludingContentPage(elem);
			updater.prepareToPostUpdate(top, getClass(), debugInfo);
		}
	}
}
