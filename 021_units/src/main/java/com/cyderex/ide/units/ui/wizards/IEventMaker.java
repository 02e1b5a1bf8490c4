/*
 * Contract for the per-project-type event makers, called by EventWizard's operation in this order:
 * XML content, services, input/output templates, other templates, problems templates.
 */
package com.cyderex.ide.units.ui.wizards;

import java.io.IOException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

interface IEventMaker extends IPluginElementMaker<EventWizardContext> {

	/**
	 * Must be non-empty, or the wizard stops before writing Event.xml.
	 */
	String getEventXMLContent();

	void createServices(IProject project, EventWizardContext context) throws CoreException,
			IOException;

	void createInputOutputTemplates( IFolder folder, EventWizardContext wizardContext) throws CoreException;

	void createOtherTemplates( IFolder folder, EventWizardContext wizardContext) throws CoreException;

	void createProblemsTemplates( IFolder folder) throws CoreException;

}
