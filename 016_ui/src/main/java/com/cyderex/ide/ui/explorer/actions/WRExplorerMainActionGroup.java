package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerMainActionGroup;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * The action group of the CydeRex Explorer: opening files, the workspace actions on the selected resources, and
 * "Compare With > Each Other" for two or three selected resources.
 */
public class WRExplorerMainActionGroup extends MFExplorerMainActionGroup {

	/** Opens the files of the projects outside the workspace (built-in styles and components). */
	private final OpenPluginFileAction openPluginFileAction;

	public WRExplorerMainActionGroup(MFExplorerView explorerView) {
		super(explorerView);
		openPluginFileAction = new OpenPluginFileAction(explorerView.getSite().getPage());
		addGroup(new WRExplorerWorkspaceActionGroup(explorerView));
	}

	@Override
	public void runDefaultAction(IStructuredSelection selection) {
		if (openPluginFileAction.selectionChanged(selection)) {
			openPluginFileAction.run();
		} else {
			super.runDefaultAction(selection);
		}
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		if (openPluginFileAction.selectionChanged(getSelection())) {
			menu.add(openPluginFileAction);
		}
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
