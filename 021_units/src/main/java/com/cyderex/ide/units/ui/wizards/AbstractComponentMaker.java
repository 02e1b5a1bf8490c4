/*
 * Shared file generation for component makers. It builds the component descriptor XML from the
 * chosen scope and form flag, then writes the Logic input and output templates and a
 * Problems.groovy sample into the given workspace folders. Subclasses provide only the input and
 * output template text, and the project type is fixed at construction.
 */
package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Preconditions;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.ComponentScope;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;

abstract class AbstractComponentMaker implements IComponentMaker {

	private final ComponentsProjectType componentsProjectType;

	public AbstractComponentMaker(ComponentsProjectType componentsProjectType) {
		this.componentsProjectType = Preconditions.checkNotNull(componentsProjectType);
	}

	@Override
	public final ComponentsProjectType getComponentsProjectType() {
		return componentsProjectType;
	}

	/**
	 * Builds the descriptor by appending attributes in a fixed order. For a scope usable as both
	 * view and operation with isFormBased true, the root gets type content|operation, formBased,
	 * canPlaceLayoutComponent, both flow-source flags, the four flow-target flags and version
	 * 1.0.0, plus a SubmitLinkIds child. An operation-only scope without forms yields type
	 * operation and only the flow attributes.
	 */
	@Override
	public final String getComponentXMLContent(ComponentScope scope, boolean isFormBased) {
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// Only the XML declaration is followed by the platform separator; the later lines end with
		// a plain newline.
		buf.append(System.getProperty("line.separator"));
		buf.append("<Component type=\"");
		if ( scope.canBeUsedAsViewComponent() && scope.canBeUsedAsOperation() ) {
			buf.append("content|operation");
		} else if ( scope.canBeUsedAsViewComponent() ) {
			buf.append("content");
		} else if ( scope.canBeUsedAsOperation() ) {
			buf.append("operation");
		}
		buf.append("\"");
		if ( isFormBased ) {
			buf.append(" formBased=\"true\"");
		}
		if ( scope.canBeUsedAsViewComponent() ) {
			buf.append(" canPlaceLayoutComponent=\"true\"");
		}
		if ( scope.canBeUsedAsOperation() ) {
			buf.append(" errorFlowSource=\"true\" successFlowSource=\"true\"");
		}
		buf.append(" errorFlowTarget=\"true\"")
		.append(" successFlowTarget=\"true\"")
		.append(" dataFlowTarget=\"true\"")
		.append(" navigationFlowTarget=\"true\"");
		buf.append(" version=\"1.0.0\" >\n");
		
		if ( isFormBased ) {
			buf.append("   <SubmitLinkIds xml:space=\"preserve\">return getExitingFlows(component, FlowType.NAVIGATION).collect{it[\"id\"]}</SubmitLinkIds>\n");
		}
		buf.append("</Component>");
		return buf.toString();
	}

	@Override
	public final void createInputOutputTemplates(IFolder folder, ComponentWizardContext wizardContext)
			throws CoreException {
		IFolder logicFolder = folder.getFolder("Logic");
		// An existing Logic folder is reused. The template files are created fresh, and
		// IFile.create raises a CoreException if one already exists.
		if (!logicFolder.exists()) {
			logicFolder.create(true, true, null);
		}
		logicFolder.getFile("Input.template").create(
				IOUtils.toInputStream(getInputContent()), true, null);

		logicFolder.getFile("Output.template").create(
				IOUtils.toInputStream(getOutputContent()), true, null);
	}

	protected abstract String getInputContent();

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
	 * Every line of the sample is commented out, so the generated Groovy script does nothing until
	 * edited.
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
