/*
 * Web variant of the rule-creation operation. After the base class's files, it writes
 * Logic/Logic.template and a service script from the same template resources and substitutions the
 * mobile operation uses. The logic template gets the service's full name; the script is chosen by
 * rule type and filled with the rule name.
 */
package com.cyderex.ide.components.ui.operations;

import com.google.common.base.Charsets;
import com.google.common.io.ByteSource;
import com.google.common.io.Resources;
import com.cyderex.commons.base.StringReplacer;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.model.validation.IValidationRule;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public final class CreateWebValidationRuleOperation extends CreateValidationRuleOperation {

	public CreateWebValidationRuleOperation(IProject project, String name, IValidationRule.Type.Value typeValue) {
		super(project, name, typeValue);
	}

	protected void createOtherFiles(IProgressMonitor monitor) throws IOException, CoreException {
		// The service's full name and output file come from ServiceInfo, built from the rule name,
		// the project and the "ValidationRuleService" label.
		ComponentsCore.ServiceInfo serviceInfo = new ComponentsCore.ServiceInfo(name, project, "ValidationRuleService");

		IFile logicFile = project.getFolder("ValidationRules").getFolder(name).getFolder("Logic").getFile("Logic.template");
		// Read as ISO-8859-1, then written below as UTF-8 after substitution.
		String logicContent = Resources.toString(Resources.getResource(getClass(), "MobileLogic.template"), Charsets.ISO_8859_1);
		logicContent = StringReplacer.withDefaultDelimiters().var("serviceFullName", serviceInfo.fullName).replace(logicContent);

		Workspaces.createOrRefresh((IFolder)logicFile.getParent(), ProgressMonitors.subMonitorFor(monitor, 10));
		Workspaces.writeFile(logicFile, ByteSource.wrap(logicContent.getBytes(Charsets.UTF_8)), ProgressMonitors.subMonitorFor(monitor, 10));

		String content = this.computeServiceContent(this.typeValue, serviceInfo, this.name);
		// Parent folders of the service file are created before writing; neither call reports
		// progress.
		Workspaces.createFolders(serviceInfo.serviceFile, null);
		Workspaces.writeFile(serviceInfo.serviceFile, ByteSource.wrap(content.getBytes(Charsets.UTF_8)), null);
	}

	private String computeServiceContent(IValidationRule.Type.Value typeValue, ComponentsCore.ServiceInfo serviceInfo, String name) throws IOException {
		String masterResourceName;
		// For example, a SINGLE_PROPERTY rule reads SingleValidationRuleService.js and an OBJECT
		// rule reads ObjectValidationRuleService.js.
		if(IValidationRule.Type.Value.SINGLE_PROPERTY == typeValue) {
			masterResourceName = "SingleValidationRuleService.js";
		} else {
			// Any other type throws RuntimeException, after the logic file has already been
			// written.
			if(IValidationRule.Type.Value.OBJECT != typeValue) {
				throw new RuntimeException();
			}
			masterResourceName = "ObjectValidationRuleService.js";
		}

		String content = Resources.toString(Resources.getResource(getClass(), masterResourceName), Charsets.ISO_8859_1);
		// The name goes in unescaped, unlike in the XML templates.
		content = StringReplacer.withDefaultDelimiters().var("name", name).replace(content);
		return content;
	}
}
