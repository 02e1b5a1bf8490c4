/*
 * Tool-bar pulldown delegate whose menu is rebuilt from one cached list of actions each time the
 * workbench asks for it.
 */
package com.cyderex.commons.mf.ui.actions;

import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

/**
 * A tool-bar pulldown: its menu lists the actions of createActions (built once); the main button
 * runs the top action the subclass chooses.
 */
public abstract class AbstractDropDownAction implements IWorkbenchWindowPulldownDelegate2 {

	private List<IAction> actions;
	private IAction topAction;
	private Menu menu;

	protected abstract List<IAction> createActions();

	public List<IAction> getActions() {
		// createActions runs once, on the first request; after that the same action objects fill
		// every menu.
		if (actions == null) {
			actions = createActions();
		}
		return actions;
	}

	public IAction getTopAction() {
		return topAction;
	}

	public void setTopAction(IAction topAction) {
		this.topAction = topAction;
	}

	@Override
	public Menu getMenu(Menu parent) {
		return fill(new Menu(parent));
	}

	@Override
	public Menu getMenu(Control parent) {
		return fill(new Menu(parent));
	}

	/**
	 * The previous menu is disposed before the new one replaces it, so only the latest menu is
	 * alive and the delegate's dispose has one menu to release.
	 */
	private Menu fill(Menu newMenu) {
		if (menu != null) {
			menu.dispose();
		}
		menu = newMenu;
		for (IAction action : getActions()) {
			// Index -1 appends, so the items keep the order of getActions.
			new ActionContributionItem(action).fill(menu, -1);
		}
		return menu;
	}

	@Override
	public void dispose() {
		if (menu != null) {
			menu.dispose();
			menu = null;
		}
	}
}
