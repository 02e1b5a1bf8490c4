package com.cyderex.ide.units.ui.wizards;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

/**
 * Keeps the state of the additional information requested by the Web components
 * during the execution of the Component creation wizard.
 * 
 * @see AbstractComponentSubWizardContext
 * 
 */
final class WebComponentSubWizardContextOld extends
		AbstractComponentSubWizardContext {

	private String lastComponentName;
	private IProject lastTargetProject;
	private String fClassName;
	private IFile fClassFile;

	/**
	 * Main constructor.
	 * 
	 * @param wizardContext
	 */
	public WebComponentSubWizardContextOld(ComponentWizardContext wizardContext) {
		super(ComponentsProjectType.WEB_OLD, wizardContext);
	}

	/**
	 * Set the class name
	 * 
	 * @param className
	 *            name of the class to set
	 */
	public void setClassName(String className) {
		fClassName = className;
	}

	/**
	 * Return the name of the class
	 * 
	 * @return the name of the class
	 */
	public String getClassName() {
		String newClassName = fClassName;
		if (Strings.isNullOrEmpty(newClassName)) {
			lastComponentName = null;
			lastTargetProject = null;
		}
		lastComponentName = Strings.nullToEmpty(lastComponentName);
		String componentName = Strings
				.nullToEmpty(wizardContext.getPluginElementName());
		IProject targetProject = wizardContext.getTargetProject();
		if (!Objects.equal(componentName, lastComponentName)
				|| !Objects.equal(targetProject, lastTargetProject)) {
			newClassName = calculateClassName(componentName, targetProject);
			lastComponentName = componentName;
			lastTargetProject = targetProject;
		}
		// Recomputes a class name only when the component name or target project has changed since
		// the last call. Otherwise it keeps the name set through setClassName. An empty stored
		// name clears the remembered inputs so that a fresh name is derived.
		Preconditions.checkNotNull(Strings.isNullOrEmpty(newClassName));
		setClassName(newClassName);
		return newClassName;
	}

	public void setClassFile(IFile classFile) {
		fClassFile = classFile;
	}

	public IFile getClassFile() {
		return fClassFile;
	}

	/**
	 * Checks if the class Name already exists
	 * 
	 * @param className
	 *            name of the class to check
	 * @param targetProject
	 *            the target project
	 * @return true or false
	 */
	static boolean classNameAlreadyExists(String className,
			IProject targetProject) {
		// Answers false when the project has no src folder or the name has no package part.
		IFolder srcFolder = targetProject.getFolder("src");
		if (!srcFolder.exists()) {
			return false;
		}

		int dotIndex = className.lastIndexOf(".");
		if (dotIndex < 0) {
			return false;
		}
		String packagePart = className.substring(0, dotIndex);
		String classNamePart = className.substring(dotIndex + 1);
		String packagePath = StringUtils.replace(packagePart, ".",
				File.separator);
		IFolder classFolder = srcFolder.getFolder(packagePath);
		IFile classFile = classFolder.getFile(classNamePart + ".java");
		return classFile.exists();
	}

	private static String calculateClassName(String componentName,
			IProject targetProject) {
		String componentService = StringUtils
				.replace(componentName, "component", "Component");
		componentService = StringUtils.replace(componentService, "service",
				"Service");
		// Upper-casing lets any spelling such as "COMPONENT" count, so the suffix is not appended
		// twice.
		if (!componentService.toUpperCase().contains("COMPONENT")) {
			componentService += "Component";
		}
		if (!componentService.toUpperCase().contains("SERVICE")) {
			componentService += "Service";
		}
		// Example: "mycomponent" becomes "myComponent", then "myComponentService", giving
		// "com.cyderex.components.web.custom.mycomponent.MyComponentService".
		String className0 = "com.cyderex.components.web.custom."
				+ componentName.toLowerCase() + "."
				+ StringUtils.capitalize(componentService);

		String className = className0;
		int cnt = 1;
		// Appends _1, _2, … until no matching .java file exists under src. After trying
		// className0_1000, it logs an error and returns that name without checking it again.
		while (classNameAlreadyExists(className, targetProject)) {
			className = className0 + '_' + cnt;
			++cnt;
			if (cnt > 1000) {
				Logs
						.logError(
								"Loop exception computing a valid class name '"
										+ className0 + "'", UnitsPlugin
										.getDefault().getBundle());
				break;
			}
		}
		return className;
	}
}
