/*
 * Wizard with a single page for writing a derivation query by hand. The window title ends with
 * "Attribute" or "Class" according to the element stored under WEBMLELEMENT in the wizard context;
 * any other element, or none, gives "Association Role". For an IAttribute the title reads
 * "Manually Derived Attribute". Finishing is delegated entirely to the page.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;

public class ManuallyDerivedElementWizard extends AbstractSelectionWizard {

	private ManuallyDerivedElementWizardPage mainPage;

	public ManuallyDerivedElementWizard() {

	}

	public void addPages() {

		// The wizard context must already be set here, since both the page and the title lookup
		// read it.
		mainPage = new ManuallyDerivedElementWizardPage(getWizardContext());

		String label = " Association Role";
		Object elem = getWizardContext().get("WEBMLELEMENT");
		if (elem != null) {
			if (elem instanceof IAttribute) {
				label = " Attribute";
			} else if (elem instanceof IDomainClass) {
				label = " Class";
			}
		}
		setWindowTitle("Manually Derived"+label);
		addPage(mainPage);
	}

	public boolean performFinish() {
		return mainPage.performFinish();
	}
}
