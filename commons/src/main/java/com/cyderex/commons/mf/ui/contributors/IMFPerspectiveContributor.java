package com.cyderex.commons.mf.ui.contributors;

import java.util.List;

import com.google.common.collect.SetMultimap;

import com.cyderex.commons.mf.ui.views.IDocumentationViewController;

/** A plug-in's additions to the IDE's perspectives. */
public interface IMFPerspectiveContributor {

	List<String> getNewWizardShortcutList(String perspectiveId);

	List<String> getActionSetList(String perspectiveId);

	/** Adds the wizards to hide, by category id. */
	void getInvalidWizardIds(SetMultimap<String, String> invalidWizardIdsCache);

	/** The controller of the Documentation view, or null. */
	IDocumentationViewController getDocumentationViewController();
}
