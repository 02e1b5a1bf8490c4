package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerMainActionGroup;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;

/**
 * The action group of the CydeRex Explorer: the workspace actions on the selected resources, and
 * "Compare With > Each Other" for two or three selected resources.
 */
public class WRExplorerMainActionGroup extends MFExplorerMainActionGroup {

	public WRExplorerMainActionGroup(MFExplorerView explorerView) {
		super(explorerView);
		addGroup(new WRExplorerWorkspaceActionGroup(explorerView));
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		super.fillContextMenu(menu);
		WRExplorerCustomCompareAction compareAction = new WRExplorerCustomCompareAction(
				getExplorerView().getSite().getPage());
		compareAction.setSelection(getSelection());
		if (compareAction.isEnabled()) {
			MenuManager compareMenu = new MenuManager("Compare With", "compareWithMenu"); //$NON-NLS-1$
			compareMenu.add(compareAction);
			menu.add(compareMenu);
		}
	}
}
