/*
 * Builds one tree group that holds the layouts of a single layout type for a style project. It
 * holds either all of them or only those whose template path is in a given set of paths. The
 * constructor fixes the children once. getChildren hands them to a tree, getChildrenAsResources
 * maps them to files, and toString gives the label. For the component type, filtered layouts can
 * also be bucketed by their parent through the nested grouping class. Equality depends on project
 * and label, while the hash depends on the label alone, so equal nodes still hash alike.
 */
package com.cyderex.ide.styles.ui.viewers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleComponentType;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.resources.IStyleGroupNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public class ElementLayoutGroupNode implements IStyleGroupNode {
	private IStyleProject project;
	private IElementLayout.Type type;
	private final String name;
	/**
	 * Holds component types, layouts or ElementComponentLayoutGroupNode objects, depending on the
	 * type and the constructor flags; set once in the constructor.
	 */
	private Object[] children;
	private int category;
	/**
	 * Paths of the form project/[component type/]layout.suffix.template used as a filter; null
	 * means no filtering.
	 */
	private Set<String> projectTemplates;
	
	
	public ElementLayoutGroupNode(IElementLayout.Type type, IStyleProject project, int category, 
			 Set<String> projectTemplates, boolean groupingByUnit) {
		super();
		this.projectTemplates = projectTemplates;
		this.project = project;
		this.type = type;
		this.name = type.label + " Layouts";
		IElementLayout[] layouts = null;
		// Filtered layouts are computed only when a filter set is given; without one, layouts
		// stays null and is not read below.
		if (projectTemplates != null) {
			layouts = getProjectLayouts(project, type);
		}
		if (type.equals(IElementLayout.Type.COMPONENT)) {
			if (projectTemplates != null) {
				if (groupingByUnit) {
					// Grouping yields one ElementComponentLayoutGroupNode per layout parent
					// instead of a flat list of layouts.
					children = ElementComponentLayoutGroupNode.createElementComponentLayoutGroupNode(layouts, project);
				} else {
					children = layouts;
				}
			} else {
				// Without a filter the component group lists the component types themselves, so
				// their layouts appear one level deeper under each type.
				children = project.getStyleComponentTypes().toArray();
			}
		} else {
			children = projectTemplates == null ? project.getElementLayouts(type).toArray() : layouts;
		}
		this.category = category;
	}
	
	public IStyleProject getStyleProject() {
		return project;
	}

	public IElementLayout.Type getType() {
		return type;
	}

	public Object[] getChildren() {
		return children;
	}
	
	@Override
	public Object[] getChildrenAsResources() {
		// Same length as children. A component type maps to its workspace folder and a layout to
		// its workspace file, each falling back to the file-system location when no workspace
		// resource exists; entries of any other kind, such as grouping nodes, stay null.
		Object[] resourceChildren = new Object[children.length]; 
		
		for (int i=0; i<children.length; i++){
			Object child = children[i];
			
			if (child instanceof IStyleComponentType){
				IStyleComponentType styleUnitType =
					(IStyleComponentType)child;
				if (styleUnitType.getWorkspaceFolder() != null){
					resourceChildren[i] = styleUnitType.getWorkspaceFolder();
				}else{
					resourceChildren[i] = styleUnitType.getFileSystemFolder();
				}
			}else if(child instanceof IElementLayout){
				IElementLayout elemLayout =
					(IElementLayout)child;
				if (elemLayout.getWorkspaceFile() != null){
					resourceChildren[i] = elemLayout.getWorkspaceFile();
				}else{
					resourceChildren[i] = elemLayout.getFileSystemFile();
				}
			}
		}
		
		
		return resourceChildren;
	}
	

	
	public int getCategory() {
		return category;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ElementLayoutGroupNode)) return false;
		
		ElementLayoutGroupNode node = (ElementLayoutGroupNode) obj;
		// Compares project and label only, so two nodes for the same type and project built with
		// different filters are equal.
		if (this.project.equals(node.project) && this.name.equals(node.name))
			return true;
		
		return false;
	}
	
	private IElementLayout[] getProjectLayouts(IStyleProject project, IElementLayout.Type type) {
		String projectName = project.getName() + "/";
		// For project web, component type Button, layout main and a suffix s, the path checked is
		// web/Button/main.s.template; other types drop the component type segment, giving
		// web/main.s.template.
		String ext = '.' + type.suffix + '.' + "template";
		List<IElementLayout> projectLayouts = new ArrayList<IElementLayout>();
		List<IElementLayout> layouts = new ArrayList<IElementLayout>();
		if (IElementLayout.Type.COMPONENT == type) {
			
			for (IStyleComponentType styleUnitType : project.getStyleComponentTypes()) {
				for (IElementLayout layout : styleUnitType.getComponentLayouts()) {
					String path = projectName + styleUnitType.getName() + "/" + layout.getName() + ext;
					if (projectTemplates.contains(path)) {
						projectLayouts.add(layout);
					}
				}
			}
		} else {
			layouts.addAll(project.getElementLayouts(type));
			for (IElementLayout layout : layouts) {
				String path = projectName + layout.getName() + ext;
				if (projectTemplates.contains(path)) {
					projectLayouts.add(layout);
				}
			}
		}
		return projectLayouts.toArray(new IElementLayout[0]);
	}
	
	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(name);
	}
	
	public final static class ElementComponentLayoutGroupNode {
		
		private static final ElementComponentLayoutGroupNode[] createElementComponentLayoutGroupNode(IElementLayout[] layouts, IStyleProject project) {
			ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project.getNatureId());
			// Throws NullPointerException when the project's nature id has no supported components
			// project type, before any grouping happens.
			Preconditions.checkNotNull(componentsProjectType);
			Map<String, List<IElementLayout>> map = Maps.newHashMap();
			for (IElementLayout layout : layouts) {
				// Layouts are bucketed by the string form of their parent, so layouts a and b
				// under one parent and c under another give two groups, of two and one.
				String unitName = layout.getParent().toString();
				List<IElementLayout> list = map.get(unitName);
				if (list == null) {
					map.put(unitName, list = Lists.newArrayList());
				}
				list.add(layout);
			}
			ElementComponentLayoutGroupNode[] res = new ElementComponentLayoutGroupNode[map.size()];
			int i = 0;
			// Groups come out in HashMap iteration order, which is unspecified, not in the order
			// of the input layouts.
			for (String unitName : map.keySet()) {
				List<IElementLayout> list = map.get(unitName);
				res[i] = new ElementComponentLayoutGroupNode(unitName, list.toArray(new IElementLayout[0]), componentsProjectType);
				i++;
			}
			return res;
		}
		
		/**
		 * These fields are read directly by StylesContentProvider, which shows layouts as the
		 * children of this group.
		 */
		public final String unitName;
		public final IElementLayout[] layouts;
		public final ComponentsProjectType componentsProjectType;
		
		private ElementComponentLayoutGroupNode(String unitName, IElementLayout[] layouts, ComponentsProjectType componentsProjectType) {
			super();
			this.unitName = unitName;
			this.layouts = layouts;
			this.componentsProjectType = Preconditions.checkNotNull(componentsProjectType);
		}
		
	}

}
