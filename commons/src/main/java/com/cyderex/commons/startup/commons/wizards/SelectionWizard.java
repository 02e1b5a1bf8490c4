package com.cyderex.commons.startup.commons.wizards;

import com.cyderex.commons.startup.commons.wizards.SelectionWizardPage.WizardNode;

import java.util.List;

import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.swt.widgets.Composite;

/**
 * A wizard whose first page chooses, from a list of wizards, the one that goes on (it then runs
 * inside the same dialog, sharing the context).
 */
public class SelectionWizard extends AbstractSelectionWizard {

	private SelectionWizardPage selectionWizardPage;

	public SelectionWizard(String windowTitle) {
		setWindowTitle(windowTitle);
		setForcePreviousAndNextButtons(true);
	}

	/** The first page: title, description, the wizards offered, the one selected. */
	public void init(String title, String description, List<WizardNode> wizardNodes, int selectedIndex, String pageName) {
		selectionWizardPage = new SelectionWizardPage(pageName, title, description, wizardNodes, selectedIndex, this);
	}

	@Override
	public void addPages() {
		addPage(selectionWizardPage);
	}

	public void preselectWizard(int index) {
		selectionWizardPage.select(index);
	}

	public IWizardNode getSelectedNode() {
		return selectionWizardPage.getSelectedNode();
	}

	public SelectionWizardPage getSelectionWizardPage() {
		return selectionWizardPage;
	}

	/** Finishing belongs to the chosen wizard. */
	@Override
	public boolean canFinish() {
		return false;
	}

	/**
	 * The dialog's Finish has already finished the chosen wizard (the current one); it then asks the outer wizards only
	 * to keep their state, so the chosen wizard is not finished a second time here.
	 */
	@Override
	public boolean performFinish() {
		return true;
	}

	/** Controls shown above the list of wizards; none by default. */
	protected void fillFirstRow(Composite comp) {
	}

	/** The init of the new and import wizards its subclasses are: nothing to keep from the selection. */
	public void init(org.eclipse.ui.IWorkbench workbench, org.eclipse.jface.viewers.IStructuredSelection selection) {
	}
}
