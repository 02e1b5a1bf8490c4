/*
 * Opens a target chooser when the button is used and hands the chosen target to a button listener.
 * The chooser starts at the page's common missing-modules target id. The chosen node's full id and
 * label go to the listener, and any failure is logged instead of being thrown.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class ChooseTargetSelectionListener implements SelectionListener {

	final ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage page;
	private final ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage.IButtonListener buttonListener;
	
	ChooseTargetSelectionListener(ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage page, ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage.IButtonListener listener)
	{
		this.page = page;
		this.buttonListener = listener;
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
		// Default selection takes the same path as a normal selection.
		widgetSelected(e);
	}

	public void widgetSelected(SelectionEvent e) {
		try
		{
			String initialId = page.commonMissingModulesTargetId;
			ImportProjectFragmentsContext.TargetNode n = page.chooseTargetNode(initialId);
			// A null node means no choice was made, so the listener is not called and the common
			// target stays unchanged.
			if (n!= null)
			{
				buttonListener.select(n.fullId, n.label);
			}
		}
		catch (Throwable ex) {
			Logs.logError(ex, WRUIPlugin.getDefault().getBundle());
		}
	}

}
