/*
 * Supplies the card for web projects. It is an empty one-column panel with no fields, reports no
 * problems, and needs no cleanup or refresh. The operation it builds is made from the project, the
 * rule name and the selected type.
 */
package com.cyderex.ide.components.ui.wizards;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.ui.operations.CreateWebValidationRuleOperation;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

final class WebValidationRuleSettingsDetailsPart extends
		ValidationRuleSettingsDetailsPart<CreateWebValidationRuleOperation> {

	WebValidationRuleSettingsDetailsPart(
			NewValidationRuleSettingsWizardPage wizardPage,
			ILocationInfoProvider locationInfoProvider) {
		super(wizardPage, locationInfoProvider, ComponentsProjectType.WEB);
	}
	
	/**
	 * Zero spacing and margins let this empty card take no extra room in the page's stack.
	 */
	protected Composite doCreateControlPanel(Composite controlPanelParent) {
		Composite topLevel = new Composite(controlPanelParent, SWT.NONE);
		topLevel.setFont(topLevel.getParent().getFont());
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).applyTo(topLevel);				
		return topLevel ;
	}
	
	@Override
	protected void doDispose() {
	}
	
	protected void doUpdate(boolean visible) {
	}
	
	/**
	 * A null status counts as valid in the page's validate.
	 */
	Status validate() {
		return null;
	}
	
	CreateWebValidationRuleOperation buildCreateValidationRuleOperation() {
		return new CreateWebValidationRuleOperation(
				getProject(), getValidationRuleName(),
				getTypeValue());
	}

}
