/*
 * Switches the modules page to selective-import mode when its import-selectively button is
 * selected. The button state is checked first, so events that arrive while it is unselected are
 * ignored. Default selection follows the same path, and failures are logged.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class ImportSelectivelySelectionListener implements SelectionListener {

	final ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage page;
	
	ImportSelectivelySelectionListener(ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage page)
	{
		this.page = page;
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}

	public void widgetSelected(SelectionEvent e) {
		try
		{
			if (!page.importSelectivelyBtn.getSelection()) return;
			page.chooseImportSelectively();
		}
		catch (Throwable ex) {
			Logs.logError(ex, WRUIPlugin.getDefault().getBundle());
		}
	}

}
