/*
 * Base for a workbench window pulldown delegate. Pressing the button opens the build
 * configurations dialog for the project being edited, and the drop-down shows a menu that
 * LaunchActionHelper.doFillMenu repopulates each time it appears. init and selectionChanged do
 * nothing, so the delegate keeps no window or selection state. Its only state is the menu last
 * created by getMenu, which setMenu swaps in after disposing the previous one.
 */
package com.cyderex.ide.deploy.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.ui.DeployUI;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

abstract class AbstractLaunchToolbarAction implements IWorkbenchWindowPulldownDelegate2 {

	private Menu fMenu;

	/**
	 * Old items are disposed before the refill, otherwise each showing would append a second copy
	 * of the entries; errors go to the log so the menu still opens.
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
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public final void init(IWorkbenchWindow window) {
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public final void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public final void run(IAction action) {
		try {
			LaunchActionHelper.createOpenLaunchConfigurationsDialogAction(
					DeployUI.getCurrentEditingProject()).run();
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault()
					.getBundle());
		}
	}

	/**
	 * The old menu is unhooked and disposed before the new one is stored; null, coming from
	 * dispose, only releases the held menu.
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
	 * @see org.eclipse.ui.IWorkbenchWindowPulldownDelegate#getMenu(org.eclipse.swt.widgets.Control)
	 */
	public final Menu getMenu(Control parent) {
		return setMenu(new Menu(parent));
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowPulldownDelegate2#getMenu(org.eclipse.swt.widgets.Menu)
	 */
	public final Menu getMenu(Menu parent) {
		return setMenu(new Menu(parent));
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public final void dispose() {
		setMenu(null);
	}

}
