/*
 * Defines a selection wizard for new custom elements that offers three creation wizards:
 * component, event and validation rule. Each is given as a node holding its wizard class, a label
 * and a description.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.collect.Lists;
import com.cyderex.commons.startup.commons.wizards.SelectionWizard;
import com.cyderex.commons.startup.commons.wizards.SelectionWizardPage;
import com.cyderex.ide.components.ui.wizards.NewValidationRuleWizard;
import com.cyderex.ide.units.ui.wizards.ComponentWizard;
import com.cyderex.ide.units.ui.wizards.EventWizard;

import java.util.List;

import org.eclipse.ui.INewWizard;

/**
 * 
 * Wizard for creating custom components.
 */
public final class NewGenericPluginElementWizard extends SelectionWizard
		implements INewWizard {

	public static final String TITLE = "Create a new custom component";

	public NewGenericPluginElementWizard() {
		super(TITLE);
		List<SelectionWizardPage.WizardNode> wizards = Lists.newArrayList();
		wizards.add(new SelectionWizardPage.WizardNode(ComponentWizard.class, "New Component",
				"Create a new custom view component or operation."));
		wizards.add(new SelectionWizardPage.WizardNode(EventWizard.class, "New Event",
				"Create a new custom event."));
		wizards.add(new SelectionWizardPage.WizardNode(NewValidationRuleWizard.class,
				"New Validation Rule", "Create a new validation rule."));
		// The filled node list is handed to init together with the page title, the page
		// description, the value 0 and this class's simple name.
		init("Component type",
				"Choose the custom component type", wizards, 0,
				NewGenericPluginElementWizard.class.getSimpleName());
	}
	
	/**
	 * Wizard enablement flag.
	 */
	public final static boolean ENABLE = "".equals("xxxx");
	
}
