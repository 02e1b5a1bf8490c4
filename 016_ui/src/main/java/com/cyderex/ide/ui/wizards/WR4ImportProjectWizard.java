/*
 * Import wizard with one page that does the whole import. init must run before addPages: it sets
 * the title, the progress monitor and the dialog settings, and creates the page from the current
 * selection. Finish returns whatever the page's importProject returns.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard importing a CydeRex 4 project into the workspace (File > Import).
 */
public class WR4ImportProjectWizard extends Wizard implements IImportWizard {

	/** Created in init and added in addPages. */
	private WR4ImportProjectWizardPage mainPage;

	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		setWindowTitle("CydeRex 4 Import Project Wizard");
		setNeedsProgressMonitor(true);
		setDialogSettings(WRUIPlugin.getDefault().retrieveDialogSettings(getClass().getSimpleName()));
		this.mainPage = new WR4ImportProjectWizardPage("CydeRex 4 Project", currentSelection);
	}

	public void addPages() {
		super.addPages();
		addPage(mainPage);
	}

	/**
	 * The wizard closes only when importProject returns true.
	 */
	public boolean performFinish() {
		return this.mainPage.importProject();
	}
}
