/*
 * Describes a style project: its Eclipse project, whether it is a workspace or implicit plugin
 * project, and its element layouts, special pages and component types. It also exposes its
 * inherited and builtin style projects, plus checks for which layout types, special pages,
 * components and resource features it supports.
 */
package com.cyderex.ide.styles.core;

import com.cyderex.ide.styles.internal.core.ResourceModelType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * Interface of a CydeRex Style Project.
 */
public interface IStyleProject extends IStyleModelElement, Comparable<IStyleProject> {

	IProject getProject();
	
	boolean isWorkspaceProject();
	
	boolean isImplicitPluginProject();
	
	List<IElementLayout> getElementLayouts(IElementLayout.Type layoutType);
	
	List<IStylePage> getStylePages(IStylePage.Type pageType);

	List<IStyleComponentType> getStyleComponentTypes();
	
	IStyleComponentType getStyleComponentType(String type);
	
	String getAbsolutePath();
	
	IStyleProject getBuiltinStyleProject();
	
	String getName();
	
	boolean isAvailable(IProject[] availableProjects);
	
	List<IStyleProject> getInheritedStyleProject();
	
	String getNatureId();
	
	boolean isDefault();
	
	String getDefaultProjectName();
	
	boolean supportElementLayoutType(IElementLayout.Type layoutType);
	
	boolean supportSpecialPage(IStylePage.Type pageType);
	
	boolean supportComponent(ITopPluginType topPluginType);
	
	boolean supportIEConditionForResources();
	
	boolean supportRTXContentForResources();

	/**
	 * Returns the resource model types supported by this style project
	 * @return a list of types supported
	 */
	List<ResourceModelType> getSupportedResourceModelTypes();

}
