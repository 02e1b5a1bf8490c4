/*
 * A single shared tree node, labelled "CydeRex Defaults", that groups the style projects and unit
 * projects that are not workspace projects. The private constructor collects its children once,
 * when the class is initialised. It takes the style projects first, then the unit projects of
 * every ComponentsProjectType, leaving out any unit project whose external name is in the palette
 * handler's hidden list. The children are kept twice: as an ordered array for getChildren, and as
 * an unmodifiable hash set so that contains is fast.
 */
package com.cyderex.ide.ui.explorer.views;

import com.google.common.collect.Sets;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.ui.editors.AbstractCydeRexViewEditorPaletteHandler;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

final class CydeRexDefaultProjectsNode {

	private final String name;
	private final Object[] children;
	/**
	 * Set copy of the same children, used only by contains; equal elements collapse here, while
	 * the array keeps every entry.
	 */
	private final Set<Object> childrenAsSet;

	public static final CydeRexDefaultProjectsNode INSTANCE = new CydeRexDefaultProjectsNode();

	private CydeRexDefaultProjectsNode() {
		this.name = "CydeRex Defaults";
		List<Object> childrenList = new ArrayList<Object>();
		childrenList.addAll(getDefaultStyles());
		childrenList.addAll(getDefaultUnitProjects());
		this.childrenAsSet = Collections
				.unmodifiableSet(Sets.newHashSet(childrenList));
		// Array order is the order of collection: every style project before any unit project.
		this.children = childrenList.toArray();
	}

	public boolean contains(Object child) {
		// A null child returns false without consulting the set.
		if (child != null) {
			if (childrenAsSet.contains(child)) {
				return true;
			}
		}
		return false;
	}

	public Object[] getChildren() {
		// Returns the internal array itself, so changes made by a caller show up in this node.
		return children;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CydeRexDefaultProjectsNode)) {
			return false;
		}
		CydeRexDefaultProjectsNode node = (CydeRexDefaultProjectsNode) obj;
		// Equality depends only on the name, which is fixed, so any two instances compare equal.
		return name.equals(node.name);
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(name);
	}

	private static List<IStyleProject> getDefaultStyles() {
        final List<IStyleProject> pluginProjects = new ArrayList<IStyleProject>();
        final List<IStyleProject> projects = StylesPlugin.getAllStyleProjects();
        for( IStyleProject project : projects ) {
            if( !project.isWorkspaceProject() ) {
                pluginProjects.add( project );
            }
        }
        return pluginProjects;
    }

    private static List<IUnitProject> getDefaultUnitProjects() {
        final List<IUnitProject> pluginProjects = new ArrayList<IUnitProject>();
		for (ComponentsProjectType type : ComponentsProjectType.values()) {
			for (IUnitProject project : UnitsPlugin.getUnitModel(type)
					.getUnitProjects(null)) {
                    if( !project.isWorkspaceProject() ) {
					// A non-workspace unit project is still left out when its external name is in
					// the hidden list.
					if (!AbstractCydeRexViewEditorPaletteHandler
							.getHiddenExternalNames()
							.contains(project.getExternalName())) {
						pluginProjects.add(project);
                    }
                }
            }
        }
        return pluginProjects;
    }

}
