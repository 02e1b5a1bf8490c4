/*
 * Base for a drop-down plugin action. Its arrow opens a menu that LaunchActionHelper.doFillMenu
 * rebuilds each time it is shown, and its button opens the build configurations dialog for the
 * project being edited. The action is its own menu creator: each getMenu call creates a new menu
 * and passes it to setMenu, which disposes the previous menu and moves the show listener onto the
 * new one, so only one menu is held at a time. It is always enabled and tied to the "webml" model
 * id.
 */
package com.cyderex.ide.deploy.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.ide.deploy.ui.DeployUI;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

abstract class AbstactGraphContextualLaunchAction extends PluginSelectionAction implements
		IMenuCreator {

	private Menu fMenu;

	/**
	 * Every existing item is disposed and the menu is refilled on each showing, so it reflects the
	 * launch configurations and project state at that moment; any error is logged rather than
	 * thrown into the SWT event loop.
	 */
	private final MenuAdapter fMenuAdapter = new MenuAdapter() {
		@Override
		public void menuShown(MenuEvent e) {
			try {
				Menu m = (Menu) e.widget;
				MenuItem[] items = m.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].dispose();
				}
				LaunchActionHelper.doFillMenu(m);
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault()
						.getBundle());
			}
		}
	};

	/**
	 * @see com.cyderex.commons.mf.ui.actions.PluginSelectionAction#getStyle()
	 */
	@Override
	public final int getStyle() {
		return SWT.DROP_DOWN;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.actions.PluginSelectionAction#getMenuCreator()
	 */
	@Override
	public final IMenuCreator getMenuCreator() {
		return this;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.actions.PluginSelectionAction#getModelId()
	 */
	@Override
	public final String getModelId() {
		return "webml";
	}

	@Override
	protected final boolean calculateEnabled() {
		return true;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.actions.PluginSelectionAction#run()
	 */
	@Override
	public final void run() {
		try {
			// Builds the dialog action for the current project and runs it at once; failures are
			// logged, not propagated.
			LaunchActionHelper.createOpenLaunchConfigurationsDialogAction(
					DeployUI.getCurrentEditingProject()).run();
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault()
					.getBundle());
		}
	}

	/**
	 * The listener is detached before the old menu is disposed; passing null, as dispose does,
	 * releases the current menu and leaves none held.
	 */
	private Menu setMenu(Menu menu) {
		if (fMenu != null && !fMenu.isDisposed()) {
			fMenu.removeMenuListener(fMenuAdapter);
			fMenu.dispose();
		}
		fMenu = menu;
		if (fMenu != null) {
			fMenu.addMenuListener(fMenuAdapter);
		}
		return fMenu;
	}

	/**
	 * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Control)
	 */
	@Override
	public final Menu getMenu(Control parent) {
		return setMenu(new Menu(parent));
	}

	/**
	 * @see org.eclipse.jface.action.IMenuCreator#getMenu(org.eclipse.swt.widgets.Menu)
	 */
	@Override
	public final Menu getMenu(Menu parent) {
		return setMenu(new Menu(parent));
	}

	/**
	 * @see org.eclipse.jface.action.IMenuCreator#dispose()
	 */
	@Override
	public final void dispose() {
		setMenu(null);
	}

}
