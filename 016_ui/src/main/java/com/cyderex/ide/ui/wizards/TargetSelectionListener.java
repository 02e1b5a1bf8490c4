/*
 * Records a chosen target as the modules page's common target for missing modules. Both the id and
 * the display name are passed to setCommonMissingModulesTargetId, and failures are logged.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

class TargetSelectionListener implements ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage.IButtonListener
{

	final ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage page;

	TargetSelectionListener(ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage page)
	{
		this.page = page;
	}

	public void select(String id, String name) {
		try {
			page.setCommonMissingModulesTargetId(id, name);
		}
		catch (Throwable ex) {
			Logs.logError(ex, WRUIPlugin.getDefault().getBundle());
		}
	}	
}
