package com.cyderex.commons.startup.commons.wizards;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.wizard.Wizard;

/** A wizard whose pages share a context map, given by the selection wizard that starts it. */
public abstract class AbstractSelectionWizard extends Wizard implements ISelectionableWizard {

	private Map<String, Object> wizardContext = new HashMap<String, Object>();

	@Override
	public void setWizardContext(Map<String, Object> wizardContext) {
		this.wizardContext = wizardContext;
	}

	@Override
	public Map<String, Object> getWizardContext() {
		return wizardContext;
	}

	/** Called once the dialog showing the wizard has been created. */
	public void shown(Map<String, Object> wizardContext) {
	}
}
