/*
 * Root of a plugin model. It reports its project type and finds unit projects, service data
 * provider types, top and sub plugin types and model elements by absolute path, name path,
 * external name or workspace resource; many lookups are limited to a given project array. It also
 * builds icons for plugin types from image providers or an external image. The single default
 * method adds a type-checked lookup on top of getTopPluginType.
 */
package com.cyderex.ide.units.core;

import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.ide.components.core.ComponentsProjectType;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public interface IPluginModel extends IPluginModelElement {

	ComponentsProjectType getType();

	List<IUnitProject> getUnitProjects(IProject[] projects);

	IUnitProject getUnitProjectByAbsolutePath(String resourceName);

	List<IServiceDataProviderType<?, ?, ?>> getServiceDataProviderTypes(
			IProject[] projects);

	IUnitProject getUnitProject(String absolutePath, IProject[] projects);

	ITopPluginType<?, ?, ?> getTopPluginType(String namePath,
			IProject[] projects);

	IServiceDataProviderType<?, ?, ?> getServiceDataProviderType(
			String absolutePath, IProject[] projects);

	ITopPluginType<?, ?, ?> getTopPluginTypeByResource(IResource resource);

	ISubPluginType<?, ?, ?, ?> getSubPluginTypeByNamePath(
			String namePath, IProject[] projects);

	IPluginModelElement getElementByResource(IResource resource);

	String[] getAbsolutePaths(IProject[] projects);

	ITopPluginType<?, ?, ?> getComponentTypeByAbsolutePath(
			String absolutePath, IProject[] projects);

	Image getIcon(ITopPluginType<?, ?, ?> pluginType, String unitName,
			IMFImageProvider[] imageProviders, ImageDescriptor externalImage);
	
	public IUnitProject getUnitProjectByExternalName(String name);

	/** The component type named namePath (5.x name of getTopPluginType for components), or null. */
	default IUnitType getUnitType(String namePath, IProject[] projects) {
		ITopPluginType<?, ?, ?> type = getTopPluginType(namePath, projects);
		// Returns null both when no type is found and when the type found is not an IUnitType, so
		// callers cannot tell the two cases apart.
		return type instanceof IUnitType ? (IUnitType) type : null;
	}
}
