/*
 * Base class for the grid-system commands in this package. It wraps the inherited execution so
 * that the tabbed property sheet page, when one can be found, has its tabs updater switched off
 * for the whole run. The updater is switched back on once the run ends.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.AbstractOperationsCommand;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

import org.eclipse.jface.dialogs.MessageDialog;

abstract class AbstractCommand extends AbstractOperationsCommand {

	public AbstractCommand(IMFRootElement rootElement,
			boolean showBusyIndicator) {
		super(rootElement, showBusyIndicator);
	}

	@Override
	protected final void internalExecute() {
		boolean debug = "".equals("x");

		if (debug) {
			MessageDialog.openInformation(Workbenches.getActiveShell(),
					"Debug information",
					"Starting " + this.getClass().getSimpleName());
		}
		long startTime = System.currentTimeMillis();

		// The page may be absent, so every use below is guarded by a null check.
		TabbedPropertySheetPage tabbedPropertySheetPage = SelectionHelper
				.retrieveTabbedPropertySheetPage(false);

		try {
			if (tabbedPropertySheetPage != null) {
				tabbedPropertySheetPage.setDisableTabsUpdater(true);
			}
			super.internalExecute();
		} finally {
			// This runs in finally, so the updater is switched back on even when the inherited
			// execution throws. Without it, a failed command would leave the property sheet's tabs
			// no longer updating.
			if (tabbedPropertySheetPage != null) {
				tabbedPropertySheetPage.setDisableTabsUpdater(false);
			}
		}

		if (debug) {
			long deltaT = System.currentTimeMillis() - startTime;
			MessageDialog.openInformation(Workbenches.getActiveShell(),
					"Debug information", "Done in " + deltaT + " [ms]");
		}
	}
}
