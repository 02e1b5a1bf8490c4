package com.cyderex.commons.mf.ui.contributors;

import org.eclipse.ui.IPageLayout;

import com.cyderex.commons.mf.ui.MFUIPlugin;

/** Applies the perspective contributors to a perspective's initial layout. */
public final class PerspectiveContributorHelper {

	private PerspectiveContributorHelper() {
	}

	public static void createInitialLayout(IPageLayout layout) {
		String perspectiveId = layout.getDescriptor() == null ? null : layout.getDescriptor().getId();
		for (IMFPerspectiveContributor contributor : MFUIPlugin.getMFUIContributorsByType(IMFPerspectiveContributor.class)) {
			for (String wizardId : contributor.getNewWizardShortcutList(perspectiveId)) {
				layout.addNewWizardShortcut(wizardId);
			}
			for (String actionSetId : contributor.getActionSetList(perspectiveId)) {
				layout.addActionSet(actionSetId);
			}
		}
	}
}
