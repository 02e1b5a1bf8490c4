package com.cyderex.commons.mf.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.ui.actions.RefreshAction;

/**
 * Refreshes the selected resources (the whole workspace without selection) from the file system.
 */
public class MFExplorerRefreshAction extends RefreshAction {

	private final MFExplorerView explorerView;

	public MFExplorerRefreshAction(MFExplorerView explorerView) {
		super(explorerView.getSite());
		this.explorerView = explorerView;
	}

	public MFExplorerView getExplorerView() {
		return explorerView;
	}
}
