package com.cyderex.commons.eclipse.ui.wizards;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** A wizard page whose control is made by doCreateControl, in the dialog font. */
public abstract class CommonWizardPage extends WizardPage {

	protected CommonWizardPage() {
		this("");
	}

	protected CommonWizardPage(String pageName) {
		super(pageName);
	}

	protected CommonWizardPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}

	@Override
	public String getName() {
		String name = super.getName();
		return name != null && !name.isEmpty() ? name : getClass().getName();
	}

	public final void createControl(Composite parent) {
		Control control = doCreateControl(parent);
		Dialog.applyDialogFont(control);
		setControl(control);
	}

	protected abstract Control doCreateControl(Composite parent);

	/** What a double-click on a choice does: goes to the next page, or finishes the wizard. */
	protected void advanceToNextOrFinish() {
		IWizardContainer container = getContainer();
		if (canFlipToNextPage()) {
			container.showPage(getNextPage());
		} else if (getWizard().canFinish() && container instanceof WizardDialog && getWizard().performFinish()) {
			((WizardDialog) container).close();
		}
	}
}
