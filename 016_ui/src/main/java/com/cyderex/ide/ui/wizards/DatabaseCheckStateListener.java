/*
 * Keeps the page's chosen sets of missing required resources in step with the viewer's check
 * boxes. The element's type picks one of four collections in the page data: databases, SMTP
 * servers, web service providers or XSD providers. Checking adds the element and unchecking
 * removes it, then the page refreshes its viewer check states.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Collection;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;

class DatabaseCheckStateListener implements ICheckStateListener {

	final ImportProjectFragmentsWizard.MissingRequiredDatabasesWizardPage page;

	DatabaseCheckStateListener(ImportProjectFragmentsWizard.MissingRequiredDatabasesWizardPage page)
	{
		this.page = page;
	}
	
	public void checkStateChanged(CheckStateChangedEvent event) {
		try
		{
			Object element = event.getElement();
			boolean checking = event.getChecked();
			Collection<?> set = null;
			if (element instanceof IDatabase)
			{
				set = page.data.getChosenMissingRequiredDatabases();
			}
			else if (element instanceof ISMTPServer)
			{
				set = page.data.getChosenMissingRequiredSMTPServers();
			}
			else if (element instanceof IWebServiceProvider)
			{
				set = page.data.getChosenMissingRequiredWebProviders();
			}
			else if (element instanceof IXsdProvider)
			{
				set = page.data.getChosenMissingRequiredXsdProviders();
			}
			else
			{
				// Any other element type ends here, and the catch below logs it, so no set changes
				// and updateViewerChecking is not reached.
				throw new RuntimeException("Invalid element");
			}
			
			if (checking)
			{
				 ((Collection<Object>)set).add(element);
			}
			else
			{
				 set.remove(element);
			}
			// The refresh runs only after the set has changed, so the viewer reflects the updated
			// selection.
			page.updateViewerChecking();
		}
		catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}			
	}	
	
}
