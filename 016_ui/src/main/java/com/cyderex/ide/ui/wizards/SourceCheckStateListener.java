/*
 * Enforces check rules on the source elements tree. Checking an element that is not in the content
 * provider's available set is undone, and so is unchecking a grayed element. Any other change is
 * spread through the tree by updateTreeViewerCheckStates, and then the page recomputes the
 * elements to import.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;

class SourceCheckStateListener implements ICheckStateListener
{
	/**
	 * Set while an event is being handled, so any nested call returns at once. The finally block
	 * clears it even when handling fails.
	 */
	boolean updating;
	final ImportProjectFragmentsWizard.SourceElementsWizardPage page;

	SourceCheckStateListener(ImportProjectFragmentsWizard.SourceElementsWizardPage page)
	{
		this.page = page;
		updating = false;
	}
	
	public void checkStateChanged(CheckStateChangedEvent event) {
		if (updating) return;
		updating = true;
		try
		{
			Object element = event.getElement();
			boolean checking = event.getChecked();
			if (checking && !page.treeContentProvider.availableElements.contains(element))
			{
				page.treeViewer.setChecked(element, false);
			}
			else if (page.treeViewer.getGrayed(element))
			{
				if (!checking) page.treeViewer.setChecked(element, true);
			}
			else
			{
				ImportProjectFragmentsWizard.SourceElementsWizardPage.updateTreeViewerCheckStates(page.treeViewer, element, checking);
				page.updateSourceElementsToImport();
			}
		}
		catch (Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
		finally
		{
			updating = false;
		}
	}
	
}
