/*
 * Shared file generation for event makers, simpler than the component side. The event descriptor
 * is a fixed empty element with version 1.0.0, and only an Output.template is written under Logic.
 * Subclasses supply that output text, while the Problems.groovy sample and the project type
 * handling match the component maker.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.cyderex.ide.components.core.ComponentsProjectType;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;

abstract class AbstractEventMaker implements IEventMaker {

	private final ComponentsProjectType componentsProjectType;

	public AbstractEventMaker(
	    ComponentsProjectType componentsProjectType) {
		this.componentsProjectType = Preconditions.checkNotNull(componentsProjectType);
	}

	@Override
	public final ComponentsProjectType getComponentsProjectType() {
		return componentsProjectType;
	}

	/**
	 * Does not depend on any wizard choice, so every event gets the same descriptor body.
	 */
	@Override
	public final String getEventXMLContent() {
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buf.append(System.getProperty("line.separator"));
		buf.append("<Event version=\"1.0.0\">\n");
		buf.append("</Event>");
		return buf.toString();
	}

	@Override
	public final void createInputOutputTemplates(IFolder componentFolder, EventWizardContext wizardContext)
			throws CoreException {
		IFolder logicFolder = componentFolder.getFolder("Logic");
		// An existing Logic folder is reused; only Output.template is written, with no input
		// template for events.
		if (!logicFolder.exists()) {
			logicFolder.create(true, true, null);
		}
		logicFolder.getFile("Output.template").create(
				IOUtils.toInputStream(getOutputContent()), true, null);
	}

	protected abstract String getOutputContent();

	@Override
	public final void createProblemsTemplates(IFolder problemsFolder) throws CoreException {
		if (!problemsFolder.exists()) {
			problemsFolder.create(true, true, null);
		}
		problemsFolder.getFile("Problems.groovy").create(
				IOUtils.toInputStream(getProblemsContent()), true, null);
	}

	/**
	 * The sample is entirely commented out, so the script does nothing until edited.
	 */
	private static String getProblemsContent() {
		StringBuffer buf = new StringBuffer();
		buf.append("// if (condition == true) {\n");
		buf.append("// \taddWarning(\"This is a warning message\")\n");
		buf.append("// \taddError(\"This is an error message\")\n");
		buf.append("// }\n");
		return buf.toString();
	}

}
