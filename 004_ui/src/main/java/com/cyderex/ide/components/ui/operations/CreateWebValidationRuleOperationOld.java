/*
 * Generates the extra files of a web service validation rule: a Logic.template under
 * ValidationRules/<name>/Logic, filled from the class-relative WebLogic.template with the service
 * class name, and a Java service class under src/, built from a property or an object service
 * template chosen by the rule type. Both steps use the inherited project, name and typeValue
 * fields. Each folder or file write takes a sub-monitor of ten units of the caller's monitor.
 */
package com.cyderex.ide.components.ui.operations;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.ByteSource;
import com.google.common.io.Resources;
import com.cyderex.commons.base.StringReplacer;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;
import com.cyderex.ide.components.core.model.validation.IValidationRule;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates webservice validation rule.
 */
public final class CreateWebValidationRuleOperationOld extends
		CreateValidationRuleOperation {
	private final String serviceClassName;

	public CreateWebValidationRuleOperationOld(IProject project, String name,
			IValidationRule.Type.Value typeValue, String serviceClassName) {
		super(project, name, typeValue);
		this.serviceClassName = serviceClassName;
		// A null or empty service class name is rejected with IllegalArgumentException, since it
		// becomes both the file path and the package of the generated class.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(serviceClassName));
	}

	@Override
	protected void createOtherFiles(IProgressMonitor monitor)
			throws IOException, CoreException {
		// Creates .Logic template file
		IFile logicFile = project.getFolder("ValidationRules")
				.getFolder(name).getFolder("Logic")
				.getFile("Logic.template");
		// Templates are read as ISO-8859-1 but written as UTF-8, so any non-ASCII byte in a
		// template is re-encoded rather than copied as is.
		String logicContent = Resources.toString(Resources.getResource(
				getClass(), "WebLogic.template"), Charsets.ISO_8859_1);
		logicContent = StringReplacer.withDefaultDelimiters()
				.var("serviceClassName", serviceClassName).replace(logicContent);
		// The Logic folder is created or refreshed first, so the file's parent exists before the
		// write.
		Workspaces.createOrRefresh((IFolder) logicFile.getParent(),
				ProgressMonitors.subMonitorFor(monitor, 10));
		Workspaces.writeFile(logicFile,
				ByteSource.wrap(logicContent.getBytes(Charsets.UTF_8)),
				ProgressMonitors.subMonitorFor(monitor, 10));

		// create service class
		IFile serviceClassFile = project.getFile("src/"
				+ serviceClassName.replace('.', '/') + ".java");
		// SINGLE_PROPERTY rules get the property service template; every other type value gets the
		// object service template.
		String javaRes = (typeValue == IValidationRule.Type.Value.SINGLE_PROPERTY ? "PropertyService.java.txt"
				: "ObjectService.java.txt");
		String javaContent = Resources.toString(
				Resources.getResource(getClass(), javaRes), Charsets.ISO_8859_1);
		// Example: com.acme.FooService gives className FooService, package com.acme and the file
		// src/com/acme/FooService.java.
		String className = Strings2.substringAfterLast(serviceClassName, ".");
		String pkg = Strings2.substringBeforeLast(serviceClassName, ".");
		javaContent = StringReplacer.withDefaultDelimiters().var("name", name)
				.var("className", className).var("package", pkg)
				.replace(javaContent);
		Workspaces.createFolders(serviceClassFile, ProgressMonitors.subMonitorFor(monitor, 10));
		Workspaces.writeFile(serviceClassFile,
				ByteSource.wrap(javaContent.getBytes(Charsets.UTF_8)),
				ProgressMonitors.subMonitorFor(monitor, 10));
	}
}
