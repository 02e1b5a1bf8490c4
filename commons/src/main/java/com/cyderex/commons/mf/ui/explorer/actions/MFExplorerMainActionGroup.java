package com.cyderex.commons.mf.ui.explorer.actions;

import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.OpenFileAction;

/**
 * The action group of an explorer: it hands the menu, the action bars and the context on to the
 * groups it holds.
 */
public abstract class MFExplorerMainActionGroup extends MFExplorerActionGroup {

	private final List<MFExplorerActionGroup> groups = new ArrayList<MFExplorerActionGroup>();

	private final OpenFileAction openFileAction;

	protected MFExplorerMainActionGroup(MFExplorerView explorerView) {
		super(explorerView);
		openFileAction = new OpenFileAction(explorerView.getSite().getPage());
	}

	/** Opens the selected files in their editors (double-click or Enter in the explorer). */
	public void runDefaultAction(IStructuredSelection selection) {
		openFileAction.selectionChanged(selection);
		if (openFileAction.isEnabled()) {
			openFileAction.run();
		}
	}

	protected void addGroup(MFExplorerActionGroup group) {
		groups.add(group);
	}

	public List<MFExplorerActionGroup> getGroups() {
		return groups;
	}

	/** The action of the id of the first group that has one. */
	@Override
	public org.eclipse.jface.action.IAction getActionById(String actionId) {
		for (MFExplorerActionGroup g : groups) {
			org.eclipse.jface.action.IAction action = g.getActionById(actionId);
			if (action != null) {
				return action;
			}
		}
		return null;
	}

	@Override
	public void setContext(ActionContext context) {
		super.setContext(context);
		for (MFExplorerActionGroup g : groups) {
			g.setContext(context);
		}
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		openFileAction.selectionChanged(getSelection());
		if (openFileAction.isEnabled()) {
			menu.add(openFileAction);
		}
		for (MFExplorerActionGroup g : groups) {
			g.fillContextMenu(menu);
		}
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
		for (MFExplorerActionGroup g : groups) {
			g.fillActionBars(actionBars);
		}
	}

	@Override
	public void updateActionBars() {
		for (MFExplorerActionGroup g : groups) {
			g.updateActionBars();
		}
	}

	@Override
	public void dispose() {
		for (MFExplorerActionGroup g : groups) {
			g.dispose();
		}
		super.dispose();
	}
}
