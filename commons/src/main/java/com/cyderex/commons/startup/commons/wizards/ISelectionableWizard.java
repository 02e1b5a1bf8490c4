package com.cyderex.commons.startup.commons.wizards;

import java.util.Map;

import org.eclipse.jface.wizard.IWizard;

/** A wizard that shares a context map with the selection wizard that started it. */
public interface ISelectionableWizard extends IWizard {

	void setWizardContext(Map<String, Object> wizardContext);

	Map<String, Object> getWizardContext();
}
