/*
 * Workbench import wizard that wraps a single WR4ImportUnitWizardPage and hands the import to it
 * when Finish is pressed.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.units.UnitsPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * CydeRex 4.x Import Units descriptors 
 *         
 */
public class WR4ImportUnitWizard extends Wizard implements IImportWizard {

    private WR4ImportUnitWizardPage mainPage;

    public void init(final IWorkbench workbench,
            final IStructuredSelection selection) {
        setWindowTitle("CydeRex 4.x Import Component Wizard");
        setNeedsProgressMonitor(true);

        // Dialog settings are keyed by the simple class name, so this wizard keeps its own stored
        // values.
        setDialogSettings(UnitsPlugin.getDefault().retrieveDialogSettings(
                getClass().getSimpleName()));

        // The page is built here because init runs before addPages, which only registers it.
        mainPage = new WR4ImportUnitWizardPage("CydeRex 4.x Component",
                selection);
    }

    @Override
    public void addPages() {
        super.addPages();
        addPage(mainPage);
    }

    /**
     * The page's result decides whether the wizard closes: false keeps it open.
     */
    public boolean performFinish() {
        return mainPage.importUnit();
    }
}
