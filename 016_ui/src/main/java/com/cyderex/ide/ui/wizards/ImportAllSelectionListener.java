/*
 * Switches the modules page to import-all mode when its import-all button is selected. The button
 * state is read first, so events that arrive while it is not selected do nothing. Failures are
 * logged.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class ImportAllSelectionListener implements SelectionListener {

	final ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage page;
	
	ImportAllSelectionListener(ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage page)
	{
		this.page = page;
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}

	public void widgetSelected(SelectionEvent e) {
		try
		{
			if (!page.importAllBtn.getSelection()) return;
			page.chooseImportAll();
		}
		catch (Throwable ex) {
			Logs.logError(ex, WRUIPlugin.getDefault().getBundle());
		}
	}

}
