/*
 * Asks the modules page to recompute wizard completion and logs any failure, so it does not escape
 * the thread that runs it.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

class UpdateCompleteRunnable implements Runnable
{
	final ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage page;
	
	UpdateCompleteRunnable(ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage page)
	{
		this.page = page;
	}
	
	public void run() {
		try
		{
			page.updateWizardComplete();
		}
		catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}

	}
}
