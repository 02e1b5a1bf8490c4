package com.cyderex.commons.mf.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.ui.actions.RetargetAction;

/** A drop-down retarget action: its menu is the menu of the active part's handler. */
public class MenuCreatorRetargetAction extends RetargetAction {

	public MenuCreatorRetargetAction(String actionId, String text) {
		super(actionId, text, IAction.AS_DROP_DOWN_MENU);
	}

	@Override
	public IMenuCreator getMenuCreator() {
		IAction handler = getActionHandler();
		return handler == null ? null : handler.getMenuCreator();
	}
}
