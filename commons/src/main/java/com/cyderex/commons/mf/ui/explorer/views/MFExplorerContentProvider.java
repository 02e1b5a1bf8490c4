package com.cyderex.commons.mf.ui.explorer.views;

import org.eclipse.ui.model.BaseWorkbenchContentProvider;

/**
 * The content of an explorer: the workspace resources, optionally grouped by working set.
 */
public class MFExplorerContentProvider extends BaseWorkbenchContentProvider {

	protected final MFExplorerView explorerView;

	private boolean showWorkingSets;

	public MFExplorerContentProvider(MFExplorerView explorerView) {
		this.explorerView = explorerView;
	}

	public MFExplorerView getExplorerView() {
		return explorerView;
	}

	public boolean isShowWorkingSets() {
		return showWorkingSets;
	}

	public void setShowWorkingSets(boolean showWorkingSets) {
		this.showWorkingSets = showWorkingSets;
	}
}
