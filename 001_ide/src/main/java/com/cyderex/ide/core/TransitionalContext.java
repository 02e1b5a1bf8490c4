/*
 * Builds a query Context for a web project, using the root element of the given element's document
 * as the project-type element and the project location as the base directory. Each absolute path
 * that the unit model reports for the referenced projects is registered as a components plugin
 * before the context is built.
 */
package com.cyderex.ide.core;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.model.ElementRetriever;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;

import java.io.File;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

@Deprecated
public final class TransitionalContext {
	public static Context newContext(Element webProject,
			ElementRetriever elementRetriever, String projectLocation,
			IProject[] referencedProjects,
			ComponentsProjectType supportedComponentsProjectType) {
		Element projectType = webProject.getDocument().getRootElement();
		Context.Builder builder = Context.builder(ProjectType.WEBPROJECT,
				new File(projectLocation), projectType, elementRetriever);
		// The unit model is chosen by the supported components project type, so only paths it
		// resolves from the referenced projects become plugin directories.
		for (String subprojectLocation : UnitsPlugin.getUnitModel(supportedComponentsProjectType).getAbsolutePaths(referencedProjects)) {
			builder.addComponentsPlugin(new File(subprojectLocation));
		}
		return builder.build();
	}
}
