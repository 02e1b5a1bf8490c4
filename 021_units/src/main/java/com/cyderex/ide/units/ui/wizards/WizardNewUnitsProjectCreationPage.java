package com.cyderex.ide.units.ui.wizards;

import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Name and location page of the components project wizards (the wizards check the name against
 * the workspace themselves on finish).
 */
public class WizardNewUnitsProjectCreationPage extends WizardNewProjectCreationPage {

	public WizardNewUnitsProjectCreationPage(String pageName) {
		super(pageName);
	}
}
