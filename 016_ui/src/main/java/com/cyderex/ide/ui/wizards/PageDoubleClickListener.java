/*
 * Treats a double-click in a page viewer as a request to move on. The page first recomputes wizard
 * completion and then calls forceNextPressed, so the completion state is current before that call.
 * Failures are logged.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;

class PageDoubleClickListener implements IDoubleClickListener
{

	final ImportProjectFragmentsWizard.AbstractProjectWizardPage page;
	
	PageDoubleClickListener(ImportProjectFragmentsWizard.AbstractProjectWizardPage page)
	{
		this.page = page;
	}
	
	public void doubleClick(DoubleClickEvent event) {
		try
		{
			page.updateWizardComplete();
			page.forceNextPressed();
		}
		catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
	}		
}
