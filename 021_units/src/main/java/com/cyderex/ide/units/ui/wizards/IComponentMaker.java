/*
 * Contract for the per-project-type component makers. ComponentWizard's operation calls
 * getComponentXMLContent, createServices, then the input/output, other and problems template
 * methods, and createFormBeanTemplate last, only for form-based components.
 */
package com.cyderex.ide.units.ui.wizards;

import com.cyderex.ide.units.ComponentScope;

import java.io.IOException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

interface IComponentMaker extends IPluginElementMaker<ComponentWizardContext> {

	/**
	 * Must return non-empty text, since the wizard rejects null or empty content before writing
	 * Component.xml.
	 */
	String getComponentXMLContent( ComponentScope componentScope, boolean formBased);

	void createServices(IProject project, ComponentScope componentScope,
			boolean formBased, ComponentWizardContext context) throws CoreException,
			IOException;

	void createInputOutputTemplates( IFolder folder, ComponentWizardContext wizardContext) throws CoreException;

	void createOtherTemplates( IFolder folder, ComponentWizardContext wizardContext) throws CoreException;

	void createProblemsTemplates( IFolder folder) throws CoreException;

	void createFormBeanTemplate( IFolder folder, ComponentWizardContext wizardContext) throws CoreException;

}
