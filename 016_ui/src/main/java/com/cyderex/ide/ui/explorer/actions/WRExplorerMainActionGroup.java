package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerMainActionGroup;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

/** The action group of the CydeRex Explorer: the workspace actions on the selected resources. */
public class WRExplorerMainActionGroup extends MFExplorerMainActionGroup {

	public WRExplorerMainActionGroup(MFExplorerView explorerView) {
		super(explorerView);
		addGroup(new WRExplorerWorkspaceActionGroup(explorerView));
	}
}
