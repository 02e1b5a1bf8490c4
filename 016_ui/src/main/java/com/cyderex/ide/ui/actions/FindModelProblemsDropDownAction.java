/*
 * Provides a toolbar drop-down whose menu holds a problem-finding action and a clear-problems
 * action, while clicking the button itself runs whichever action is currently on top. The child
 * actions are built lazily on first need, so `getMenu`, `run` and `runImmediately` each check the
 * list before using it. The find action is kept in its own field so the immediate path can reach
 * it directly, whatever `topAction` currently is. `setTopAction` copies the chosen action's text,
 * description and image onto the button.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPart;

public class FindModelProblemsDropDownAction extends AbstractFindProblemsAction implements IMenuCreator {
	
	private Menu menu;
	private List<AbstractFindProblemsAction> actions;
	private FindModelProblemsAction findModelProblemsAction;

	private IAction topAction;

	public FindModelProblemsDropDownAction(IWorkbenchPart part) {
		super(part);
		setMenuCreator(this);
	}

	private void createActions() {
		IWorkbenchPart part = getWorkbenchPart();
		this.actions = new ArrayList<AbstractFindProblemsAction>(3);
		this.findModelProblemsAction = new FindModelProblemsAction(part, FindModelProblemsDropDownAction.this, true);
		this.actions.add(this.findModelProblemsAction);
		// Until `setTopAction` replaces it, the button runs the find action, which is the first of
		// the two entries.
		topAction = this.actions.get(0);
		this.actions.add(new ClearProblemsAction(part));
	}

	/**
	 * see {@link IMenuCreator} interface
	 */
	public Menu getMenu(Control parent) {

		// Each call builds a fresh SWT menu, so the previous one is disposed first to release its
		// native resources.
		if (this.menu != null) {
			this.menu.dispose();
		}

		if (actions == null) {
			createActions();
		}

		menu = new Menu(parent);

		for (IAction a : this.actions) {
			addActionToMenu(menu, a);
		}

		return menu;
	}

	public Menu getMenu(Menu parent) {
		return null;
	}

	private void addActionToMenu(Menu parent, IAction action) {
		ActionContributionItem item = new ActionContributionItem(action);
		// An index of -1 appends the item, so menu order follows the list order: find first, then
		// clear.
		item.fill(parent, -1);
	}

	@Override
	public void run() {
		if (actions == null) {
			createActions();
		}

		// This runs whichever action was last passed to `setTopAction`, or the find action by
		// default.
		topAction.run();
	}
	
	@Override
	public final void runImmediately(boolean checkFullProject) {
		// This always takes the immediate branch, forwarding `checkFullProject` to the find
		// action.
		run(true, checkFullProject);
	}
	
	private final void run(boolean immediately, boolean checkFullProject) {
		if (actions == null) {
			createActions();
		}
		
		if (immediately) {
			try {
				this.findModelProblemsAction.runImmediately(checkFullProject);
			} catch (IOException e) {
				// An `IOException` from the immediate run is logged against the UI plugin bundle
				// and not rethrown.
				Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault()
						.getBundle());
			}

		} else {
			this.findModelProblemsAction.run();
		}
	}

	public void dispose() {
		if (this.menu != null) {
			this.menu.dispose();
		}
	}

	/**
	 * This does not create the child actions. If it is called before they exist, the first lazy
	 * `createActions` resets `topAction` to the find action.
	 */
	public void setTopAction(IAction action) {
		topAction = action;
		setText(action.getText());
		setDescription(action.getDescription());
		setImageDescriptor(action.getImageDescriptor());
	}

}
