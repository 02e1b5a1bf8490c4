/*
 * Builds component project objects for a plugin model, either from an installed OSGi bundle or
 * from a workspace project. Both create methods return null when the source does not match the
 * model's project type, so callers must check the result.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.base.Strings;
import com.cyderex.ide.components.core.ComponentsProjectType;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

final class ComponentsProjectFactory {

	/**
	 * Private so the class is used only through its static create methods.
	 */
	private ComponentsProjectFactory() {
		super();
	}

	public static AbstractComponentsProject create(Bundle pluginBundle,
			PluginsModel componentsModel, IConfigurationElement configurationElement)
			throws IOException {
		String internalName = pluginBundle.getSymbolicName();
		Object bundleName = pluginBundle.getHeaders().get("Bundle-Name");
		// Falls back to the symbolic name only when the Bundle-Name header is absent;
		// defaultString turns a null toString result into an empty string.
		String externalName = bundleName != null ? StringUtils
				.defaultString(bundleName.toString()) : internalName;
		// The empty path locates the bundle root, and resolve turns that into a platform-native
		// URL whose file part can then be made canonical.
		URL pluginURL = FileLocator.resolve(FileLocator.find(pluginBundle,
				new Path(""), null));
		String absolutePath = new File(pluginURL.getFile()).getCanonicalPath();
		String type = configurationElement.getAttribute("type");
		ComponentsProjectType componentsProjectType = componentsModel.getType();
		// Each model type accepts only its own type attribute: a bundle with no or empty type is
		// taken by a WEB_OLD model, while the same bundle under a WEB model falls through to the
		// final null.
		if (componentsProjectType == ComponentsProjectType.MOBILE
				&& "mobile".equals(type)) {
			return new BundleComponentsProject(internalName, externalName,
					absolutePath, componentsModel, componentsProjectType);
		} else if (componentsProjectType == ComponentsProjectType.WEB
				&& "web".equals(type)) {
			return new BundleComponentsProject(internalName, externalName,
					absolutePath, componentsModel, componentsProjectType);
		} else if (componentsProjectType == ComponentsProjectType.WEB_OLD
				&& Strings.isNullOrEmpty(type)) {
			return new BundleComponentsProject(internalName, externalName,
					absolutePath, componentsModel, componentsProjectType);
		} else {
			return null;
		}
	}

	public static AbstractComponentsProject create(IProject project,
			PluginsModel pluginsModel) throws IOException {
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
		// A project whose supported type differs from the model's type is rejected with null
		// rather than an exception.
		if (componentsProjectType != pluginsModel.getType()) {
			return null;
		}
		return new WorkspaceComponentsProject(project, pluginsModel);
	}
}
