package com.cyderex.ide.deploy.ui.wizard;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.widgets.Controls;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Composite;

/**
 * The abstract class for a wizard page related to the
 * {@linkplain GenerateAndRunOnCloudWizard}.
 * 
 */
abstract class AbstractGenerateAndRunOnCloudWizardPage extends WizardPage {

	/**
	 * Kept separately from super.getWizard() so the controller can be reached before the page is
	 * attached to a wizard.
	 */
	private final GenerateAndRunOnCloudWizard wizard;
	private boolean firstVisible = true;

	public AbstractGenerateAndRunOnCloudWizardPage(
			GenerateAndRunOnCloudWizard wizard, String pageName,
			String description) {
		// The JFace page name is left empty. getName() supplies the class name instead, which
		// differs for each anonymous page subclass.
		super("");

		this.wizard = wizard;
		setTitle(pageName);
		setDescription(description);
	}

	/**
	 * @return the GenerateAndRunOnCloudWizard
	 */
	public GenerateAndRunOnCloudWizard getWizard() {
		// Throws ClassCastException if the page is attached to any other wizard type.
		return (GenerateAndRunOnCloudWizard) super.getWizard();
	}

	/**
	 * Returns the controller related to wizard associated to this page.
	 * 
	 * @return the controller related to wizard associated to this page.
	 */
	GenerateAndRunOnCloudWizardController getController() {
		return wizard.getController();
	}

	/**
	 * @see org.eclipse.jface.wizard.WizardPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public final void createControl(Composite parent) {
		// Must run first: it loads the font metrics that subclasses need for dialog-unit
		// conversions while building controls.
		initializeDialogUnits(parent);
		final Composite control = doCreateControl(parent);
		// Applied after the tree is built so every child gets the dialog font.
		Dialog.applyDialogFont(control);
		Controls.initializeScrolledComposites(parent);
		setControl(control);
	}

	/**
	 * Creates the control.
	 * 
	 * @param parent
	 *            the parent composite.
	 * @return the created Composite.
	 */
	protected abstract Composite doCreateControl(Composite parent);

	/**
	 * Returns the page name.
	 * <p>
	 * By default the page name is the class name. Override if needed.
	 * </p>
	 * 
	 * @return the page name.
	 */
	public String getName() {
		return getClass().getName();
	}

	/**
	 * Returns the string representation of this page.
	 * <p>
	 * By default the string representation is the page name. Override if
	 * needed.
	 * </p>
	 * 
	 * @return the page name.
	 */
	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Checks if the button, related to buttonId, is enabled or not for this
	 * page.
	 * 
	 * @param buttonId
	 *            the id of button.
	 * @return true if the button is enabled, false otherwise.
	 */
	abstract boolean isEnabled(int buttonId);

	@Override
	public final void setVisible(boolean visible) {
		// The page is made visible before handleShown runs, so hooks see a shown control.
		super.setVisible(visible);
		if (visible) {
			Preconditions.checkNotNull(firstVisible);
			firstVisible = false;
			// Runs on every show, including when the user comes back with Back, not only the first
			// time.
			handleShown();
		}
	}

	/**
	 * This method is called each time the page is shown.
	 */
	abstract void handleShown();

}
