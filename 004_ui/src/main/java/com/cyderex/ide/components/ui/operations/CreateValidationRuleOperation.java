/*
 * Workspace operation that lays out a new validation rule in a project and leaves the rest to a
 * subclass. doExecute builds ValidationRules/<name>/ with three files: ValidationRule.xml from a
 * type-filled template, Layout/Bundle.xml with the escaped rule name, and Images/16.png copied
 * from a resource. It then calls createOtherFiles on the same monitor. execute turns I/O failures
 * into CoreException, so callers see one error type.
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
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.osgi.Bundles;
import com.cyderex.ide.components.core.model.validation.IValidationRule;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

public abstract class CreateValidationRuleOperation extends
		WorkspaceModifyOperation {
	/**
	 * Protected so subclasses can build their extra file paths and templates from the same
	 * project, name and type.
	 */
	protected final IProject project;
	protected final String name;
	protected final IValidationRule.Type.Value typeValue;

	public CreateValidationRuleOperation(IProject project, String name,
			IValidationRule.Type.Value typeValue) {
		this.project = project;
		// Checked after assignment; a null project throws NullPointerException on this call
		// instead of IllegalArgumentException.
		Preconditions.checkArgument(project.isAccessible());
		this.name = name;
		// The name becomes a folder name, so a null or empty name is refused.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		this.typeValue = Preconditions.checkNotNull(typeValue);
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws CoreException,
			InvocationTargetException, InterruptedException {
		try {
			doExecute(monitor);
		} catch (IOException e) {
			// The status carries the IOException and names the bundle declaring the concrete
			// subclass.
			throw new CoreException(Statuses.getErrorStatus(e, null,
					Bundles.getDeclaringBundle(getClass())));
		}
	}

	private void doExecute(IProgressMonitor monitor) throws CoreException,
			InvocationTargetException, InterruptedException, IOException {
		// Each step below asks for 10 ticks, 70 in all here; the subclasses' logic-file steps add
		// 20, for 90 of the 110.
		monitor.beginTask("Creating validation rule", 110);

		// createOrRefresh runs on the parent before the child folder, since the child needs its
		// parent.
		IFolder folder = project.getFolder("ValidationRules");
		Workspaces.createOrRefresh(folder,
				ProgressMonitors.subMonitorFor(monitor, 10));
		folder = folder.getFolder(name);
		Workspaces.createOrRefresh(folder,
				ProgressMonitors.subMonitorFor(monitor, 10));

		String xmlContent = Resources.toString(Resources.getResource(getClass(), "ValidationRule.xml"), Charsets.ISO_8859_1);
		// The type's string value is what fills the template.
		String type = typeValue.get();
		// Type and name are XML-escaped because they go into XML templates, so a name "A&B" is
		// written as "A&amp;B".
		xmlContent = StringReplacer.withDefaultDelimiters()
				.var("type", Strings2.escapeXml(type)).replace(xmlContent);

		Workspaces.writeFile(getXmlFile(), ByteSource.wrap(xmlContent.getBytes()), ProgressMonitors
				.subMonitorFor(monitor, 10));

		String bundleContent = Resources.toString(Resources.getResource(getClass(), "Bundle.xml"), Charsets.ISO_8859_1);
		bundleContent = StringReplacer
				.withDefaultDelimiters()
				.var("validationRuleName", Strings2.escapeXml(name)).replace(
						bundleContent);

		// Resolves to the same rule folder that getXmlFile uses.
		IFile bundleFile = project.getFolder("ValidationRules").getFolder(name)
				.getFolder("Layout").getFile("Bundle.xml");
		Workspaces.createOrRefresh((IFolder) bundleFile.getParent(),
				ProgressMonitors.subMonitorFor(monitor, 10));
		Workspaces.writeFile(bundleFile, ByteSource.wrap(bundleContent.getBytes(Charsets.UTF_8)),
				ProgressMonitors.subMonitorFor(monitor, 10));

		IFile imageFile = project.getFolder("ValidationRules").getFolder(name)
				.getFolder("Images").getFile("16.png");
		Workspaces.createOrRefresh((IFolder) imageFile.getParent(),
				ProgressMonitors.subMonitorFor(monitor, 10));
		// The icon is copied byte for byte from the class's resources.
		Workspaces.writeFile(imageFile, Resources.asByteSource(Resources.getResource(getClass(), "16.png")), ProgressMonitors
				.subMonitorFor(monitor, 10));

		// Runs last, so the rule folder already exists when subclasses write into it.
		createOtherFiles(monitor);
	}

	/**
	 * Returns a handle whether or not the file exists yet.
	 */
	public final IFile getXmlFile() {
		return project.getFolder("ValidationRules").getFolder(name).getFile(
				"ValidationRule.xml");
	}

	protected abstract void createOtherFiles(IProgressMonitor monitor)
			throws IOException, CoreException;

}
