package com.cyderex.ide.styles.ui.wizards;

import com.cyderex.ide.styles.StylesPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Import wizard that imports an existing CydeRex style project from a
 * directory in the file system.
 */

public class WR5ImportStyleWizard extends Wizard implements IImportWizard {
	private WR5ImportStyleWizardPage mainPage;

	public WR5ImportStyleWizard() {
	}

	/**
	 * Initializes the wizard and creates its page.
	 * 
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench,
			IStructuredSelection selection) {
		setWindowTitle("CydeRex Import Style Wizard");
		setNeedsProgressMonitor(true);
		setDialogSettings(StylesPlugin.getDefault()
				.retrieveDialogSettings(getClass().getSimpleName()));
		// addPages adds this page, so init must run before addPages or a null page would be added.
		mainPage = new WR5ImportStyleWizardPage("CydeRex Project", selection);
	}

	/**
	 * Adding the page to the wizard.
	 */
	@Override
	public void addPages() {
		super.addPages();
		addPage(mainPage);
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. It
	 * schedules the import of the style.
	 */
	public boolean performFinish() {
		// Always returns true once the import job is scheduled, so the dialog closes before the
		// import itself ends.
		return mainPage.importProject();
	}
}
