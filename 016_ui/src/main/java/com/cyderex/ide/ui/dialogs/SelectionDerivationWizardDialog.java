package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.startup.commons.wizards.SelectionWizard;
import com.cyderex.ide.ui.wizards.AbstractDerivedElementWizardPage;

import java.util.Map;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the derivation wizard of an element (the choice of the derivation kind, then the wizard of
 * that kind). The wizard shares the context map with its pages and is told once the dialog is
 * created; next turns the page as the Next button does. A derivation page is asked before its page
 * is left (Next, Back, Finish) and can keep it.
 */
public class SelectionDerivationWizardDialog extends WizardDialog {

	private final SelectionWizard wizard;

	private final String derivationQuery;

	private final Map<String, Object> wizardContext;

	public SelectionDerivationWizardDialog(Shell parentShell, SelectionWizard wizard, String derivationQuery,
			Map<String, Object> wizardContext) {
		super(parentShell, wizard);
		this.wizard = wizard;
		this.derivationQuery = derivationQuery;
		this.wizardContext = wizardContext;
		wizard.setWizardContext(wizardContext);
	}

	/** The derivation query the element had when the dialog was opened. */
	public String getDerivationQuery() {
		return derivationQuery;
	}

	@Override
	public void create() {
		super.create();
		wizard.shown(wizardContext);
	}

	public void next() {
		nextPressed();
	}

	private AbstractDerivedElementWizardPage getDerivationPage() {
		return getCurrentPage() instanceof AbstractDerivedElementWizardPage
				? (AbstractDerivedElementWizardPage) getCurrentPage() : null;
	}

	@Override
	protected void nextPressed() {
		AbstractDerivedElementWizardPage page = getDerivationPage();
		if (page == null || page.aboutToNextPressed()) {
			super.nextPressed();
		}
	}

	@Override
	protected void backPressed() {
		AbstractDerivedElementWizardPage page = getDerivationPage();
		if (page == null || page.aboutToBackPressed()) {
			super.backPressed();
		}
	}

	@Override
	protected void finishPressed() {
		AbstractDerivedElementWizardPage page = getDerivationPage();
		if (page == null || page.aboutToFinishPressed()) {
			super.finishPressed();
		}
	}
}
