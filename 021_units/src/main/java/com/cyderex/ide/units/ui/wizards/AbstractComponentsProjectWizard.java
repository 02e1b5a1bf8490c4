package com.cyderex.ide.units.ui.wizards;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;

/**
 * Subclasses expose the project this wizard works with through getNewProject.
 */
public abstract class AbstractComponentsProjectWizard extends Wizard implements INewWizard {

	public abstract IProject getNewProject();
}
