/*
 * Base action for explorer commands that add a folder, labelling itself "Add <type> Folder..." and
 * reusing that label as its tooltip.
 */
package com.cyderex.ide.ui.explorer.actions;

import org.eclipse.ui.IWorkbenchSite;

abstract class AbstractWRExplorerAddContentFolderAction extends WRExplorerSelectionDispatchAction {

	public AbstractWRExplorerAddContentFolderAction(IWorkbenchSite site, String type) {
		super(site);
		setText("Add " + type + " Folder...");
		setToolTipText(getText());
	}

}
