package com.cyderex.ide.units.ui.wizards;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;

/**
 * Subclasses expose the project this wizard works with through getNewProject.
 */
public abstract class AbstractComponentsProjectWizard extends Wizard implements INewWizard {

	public abstract IProject getNewProject();

	/** The text of a template that lies beside the wizards of this package, its stream closed. */
	protected static String readResource(String name) throws IOException {
		InputStream in = AbstractComponentsProjectWizard.class.getResourceAsStream(name);
		try {
			return IOUtils.toString(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
