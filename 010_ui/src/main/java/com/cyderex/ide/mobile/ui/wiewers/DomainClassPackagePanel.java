/*
 * Shows a domain class package's identifier and name on the left side only. The right form gets no
 * fields, and fillItems just copies the two values.
 */
package com.cyderex.ide.mobile.ui.wiewers;

import com.cyderex.ide.mobile.ui.model.DomainClassPackage;
import com.cyderex.ide.mobile.ui.wizard.SynchronizationPage;
import com.cyderex.ide.mobile.ui.wizard.WizardContext;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class DomainClassPackagePanel extends
		ElementPanel<DomainClassPackage> {

	private Text idText;
	private Text nameText;

	public DomainClassPackagePanel(SynchronizationPage page, Composite parent,
			WizardContext context) {
		super(page, parent, context);
	}

	@Override
	protected void createLeftFormItems(Composite form) {
		idText = createTextField("Identifier", form).second;
		nameText = createTextField("Name", form).second;
	}

	/**
	 * Adds nothing, so the right half of the form stays empty.
	 */
	@Override
	protected void createRightFormItems(Composite form) {

	}

	@Override
	protected void fillItems(DomainClassPackage domainClassPackage) {
		idText.setText(domainClassPackage.getId());
		nameText.setText(domainClassPackage.getName());
	}
}
