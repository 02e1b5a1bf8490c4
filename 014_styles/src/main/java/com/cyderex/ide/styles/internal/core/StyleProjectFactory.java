/*
 * Builds the concrete style project for either an installed plugin bundle or a workspace project.
 */
package com.cyderex.ide.styles.internal.core;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.styles.core.AbstractStyleProject;
import com.cyderex.ide.styles.core.IStyleModel;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

public final class StyleProjectFactory {

	private StyleProjectFactory() {
	}

	public static final AbstractStyleProject create(Bundle pluginBundle,
			IStyleModel styleModel, IConfigurationElement configurationElement)
			throws IOException {
		// Display name: the bundle's Bundle-Name header when present, otherwise its symbolic name.
		Object bundleName = pluginBundle.getHeaders().get(
				Constants.BUNDLE_NAME);
		String name;
		if (bundleName != null) {
			name = StringUtils.defaultString(bundleName.toString());
		} else {
			name = pluginBundle.getSymbolicName();
		}
		URL pluginURL = FileLocator.resolve(FileLocator.find(pluginBundle,
				new Path(""), null));
		// Resolves the bundle root to a local URL and canonicalizes it; failures surface as
		// IOException.
		String absolutePath = new File(pluginURL.getFile()).getCanonicalPath();
		// Only a "type" attribute equal to "mobile" makes a mobile project; a missing attribute or
		// any other value gives a StyleProject.
		boolean isMobile = "mobile"
				.equals(configurationElement.getAttribute("type"));
		return isMobile ? new MobileStyleProject(name, absolutePath, styleModel)
				: new StyleProject(name, absolutePath, styleModel);
	}

	public static final AbstractStyleProject create(IProject project,
			IStyleModel styleModel) throws IOException {
		// Natures are checked in this order and the first match wins. A project with none of the
		// three natures is rejected with an IOException.
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.styles.wrstylenature")) {
			return new StyleProject(project, styleModel);
		} else if (ProjectNatures.hasNature(project,
				"com.cyderex.ide.styles.webstylenature")) {
			return new WebStyleProject(project, styleModel);
		} else if (ProjectNatures.hasNature(project,
				"com.cyderex.ide.styles.mobilestylenature")) {
			return new MobileStyleProject(project, styleModel);
		} else {
			throw new IOException("Unexpected project type " + project);
		}
	}
}
