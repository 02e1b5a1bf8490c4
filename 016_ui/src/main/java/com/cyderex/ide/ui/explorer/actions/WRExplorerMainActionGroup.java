package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerMainActionGroup;
import com.cyderex.commons.mf.ui.explorer.actions.MFExplorerPasteAction;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The action group of the CydeRex Explorer: opening files, copying, pasting and deleting the selected resources (also
 * through Edit's Copy, Paste and Delete), cloning a style project, the workspace actions on the selected resources,
 * and "Compare With > Each Other" for two or three selected resources.
 */
public class WRExplorerMainActionGroup extends MFExplorerMainActionGroup {

	/** Opens the files of the projects outside the workspace (built-in styles and components). */
	private final OpenPluginFileAction openPluginFileAction;

	private final Clipboard clipboard;

	private final MFExplorerPasteAction pasteAction;

	private final WRExplorerCopyAction copyAction;

	private final WRDeleteResourceAction deleteAction;

	private final WRExplorerCloneStyleAction cloneStyleAction;

	public WRExplorerMainActionGroup(MFExplorerView explorerView) {
		super(explorerView);
		openPluginFileAction = new OpenPluginFileAction(explorerView.getSite().getPage());
		clipboard = new Clipboard(explorerView.getSite().getShell().getDisplay());
		pasteAction = new MFExplorerPasteAction(explorerView.getSite().getShell(), clipboard);
		copyAction = new WRExplorerCopyAction(explorerView.getSite().getShell(), clipboard, pasteAction);
		deleteAction = new WRDeleteResourceAction(explorerView.getSite());
		cloneStyleAction = new WRExplorerCloneStyleAction(explorerView.getSite().getPage());
		// the commands of Edit's Copy, Paste and Delete (and their keys) run them while the explorer is active
		copyAction.setActionDefinitionId(IWorkbenchCommandConstants.EDIT_COPY);
		pasteAction.setActionDefinitionId(IWorkbenchCommandConstants.EDIT_PASTE);
		deleteAction.setActionDefinitionId(IWorkbenchCommandConstants.EDIT_DELETE);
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
		updateEditActions();
		if (copyAction.isEnabled()) {
			menu.add(copyAction);
		}
		if (pasteAction.isEnabled()) {
			menu.add(pasteAction);
		}
		if (deleteAction.isEnabled()) {
			menu.add(deleteAction);
		}
		if (cloneStyleAction.isEnabled()) {
			menu.add(cloneStyleAction);
		}
		WRExplorerCustomCompareAction compareAction = new WRExplorerCustomCompareAction(
				getExplorerView().getSite().getPage());
		compareAction.setSelection(getSelection());
		if (compareAction.isEnabled()) {
			MenuManager compareMenu = new MenuManager("Compare With", "compareWithMenu"); //$NON-NLS-1$
			compareMenu.add(compareAction);
			menu.add(compareMenu);
		}
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
		actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), copyAction);
		actionBars.setGlobalActionHandler(ActionFactory.PASTE.getId(), pasteAction);
		actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), deleteAction);
		super.fillActionBars(actionBars);
	}

	@Override
	public void updateActionBars() {
		updateEditActions();
		super.updateActionBars();
	}

	private void updateEditActions() {
		copyAction.selectionChanged(getSelection());
		pasteAction.selectionChanged(getSelection());
		deleteAction.selectionChanged(getSelection());
		cloneStyleAction.setSelection(getSelection());
	}

	@Override
	public void dispose() {
		clipboard.dispose();
		super.dispose();
	}
}
