package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard importing an existing CydeRex project into the workspace.
 */

public class WR5ImportProjectWizard extends Wizard implements IImportWizard {

	/**
	 * Created in init and added in addPages, so init must run before the pages are added.
	 */
	private WR5ImportProjectWizardPage mainPage;

	/*
	 * (non-Javadoc) Method declared on IWorkbenchWizard.
	 */
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		String wizardName = "CydeRex Import Project Wizard";
		setWindowTitle(wizardName);

		setNeedsProgressMonitor(true);
		// Settings are keyed by this wizard's simple class name; the page keeps its last source
		// directory in them.
		setDialogSettings(WRUIPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName()));
		this.mainPage = new WR5ImportProjectWizardPage("CydeRex Project", currentSelection);
	}

	/*
	 * (non-Javadoc) Method declared on IWizard.
	 */
	public void addPages() {
		super.addPages();
		addPage(mainPage);
	}

	/*
	 * (non-Javadoc) Method declared on IWizard.
	 */
	public boolean performFinish() {
		return this.mainPage.importProject();
	}
	
}
