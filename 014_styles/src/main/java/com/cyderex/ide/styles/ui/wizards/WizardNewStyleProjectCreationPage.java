package com.cyderex.ide.styles.ui.wizards;

import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * First page of the style project wizards: the project's name and location.
 */
final class WizardNewStyleProjectCreationPage extends WizardNewProjectCreationPage {

	WizardNewStyleProjectCreationPage() {
		super("newStyleProjectPage");
	}
}
