package com.cyderex.ide.ui;

import org.eclipse.ui.IPageLayout;

/**
 * Ids of the views that the UI plug-in contributes or places in its perspective. A view's id is
 * the name of its class, as for the framework's views.
 */
public interface IWRUIConstants {

	String ID_WR_EXPLORER_VIEW = "com.cyderex.ide.ui.explorer.views.WRExplorerView"; //$NON-NLS-1$

	String ID_GENERATION_ERRORS_VIEW = "com.cyderex.ide.ui.views.GenerationErrorsView"; //$NON-NLS-1$

	String ID_WR_AERIAL_VIEW = "com.cyderex.commons.mf.ui.views.AerialView"; //$NON-NLS-1$

	/** The views showing workspace resources, refreshed when resources change outside them. */
	String[] ALL_RESOURCES_VIEW_PART_IDS = { ID_WR_EXPLORER_VIEW, IPageLayout.ID_PROJECT_EXPLORER,
			"org.eclipse.jdt.ui.PackageExplorer" }; //$NON-NLS-1$
}
