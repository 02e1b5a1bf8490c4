/*
 * A section of a MergingSelectionWizardPage that builds its own control, can be shown or hidden
 * and reports isRequired.
 */
package com.cyderex.ide.ui.wizards;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

interface IMergingSelectionPart {

	Control createControl(Composite parent);

	void setVisible(boolean status);

	boolean isRequired();

	void setWizardPage(MergingSelectionWizardPage wizardPage);

}
