/*
 * Root of the style model: keeps the registered style projects and a map from workspace resources
 * to the model elements bound to them. Lookups first filter the projects by nature and
 * availability through getStyleProjects. They then search those projects' layouts, pages and
 * component types by name or by a "style/name" path. Projects and component types register
 * resources through bindResource and drop them through unbindResource, and getElementByResource
 * and getStyleUnitTypeByResource read that map.
 */
package com.cyderex.ide.styles.internal.core;

import com.google.common.collect.Lists;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.styles.IStylesConstants;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.AbstractStyleProject;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleComponentType;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStyleModelElement;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.model.ApplicationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public final class StyleModel extends AbstractStyleModelElement implements
		IStyleModel {

	/**
	 * Synchronized list; iterating it requires holding its lock, which is why the query methods
	 * below wrap their loops in synchronized blocks.
	 */
	private List<IStyleProject> styleProjects = Collections
			.synchronizedList(new ArrayList<IStyleProject>());

	/**
	 * Maps a project or layout file to its model element; filled by addStyleProject and by
	 * StyleComponentType.addComponentLayout.
	 */
	private Map<IResource, IStyleModelElement> styleElemsByResource = Collections
			.synchronizedMap(new HashMap<IResource, IStyleModelElement>());

	/**
	 * The root passes null for both the model and the parent; getStyleModel returns this instead.
	 */
	public StyleModel() {
		super(null, null);
	}

	@Override
	public IStyleModel getStyleModel() {
		return this;
	}

	@Override
	public List<IStyleProject> getStyleProjects(String natureId,
			IProject[] referencedProjects) {
		// Availability is checked with checkEnable set to true.
		return getStyleProjects(natureId, referencedProjects, true);
	}

	/**
	 * Keeps projects whose nature id equals natureId exactly and that report themselves available
	 * for the referenced projects. Every registered project must be an AbstractStyleProject
	 * because of the cast. Returns a new list in registration order.
	 */
	public List<IStyleProject> getStyleProjects(String natureId,
			IProject[] referencedProjects, boolean checkEnable) {
		List<IStyleProject> res = new ArrayList<IStyleProject>();
		synchronized (styleProjects) {
			for (Iterator<IStyleProject> it = styleProjects.iterator(); it.hasNext();) {
				IStyleProject stylePrj = it.next();
				if (!natureId.equals(stylePrj.getNatureId())) {
					continue;
				}
				AbstractStyleProject abstractStylePrj = (AbstractStyleProject) stylePrj;
				if (abstractStylePrj.isAvailable(referencedProjects,
						checkEnable)) {
					res.add(stylePrj);
				}
			}
			return res;
		}
	}

	@Override
	public final List<String> getStyleProjectNames(String styleNatureId,
			IProject[] referencedProjects) {
		List<String> styleProjectNames = new ArrayList<String>();
		synchronized (styleProjects) {
			// getStyleProjects takes the same lock again; Java monitors are reentrant, so this
			// does not block.
			for (IStyleProject styleProject : getStyleProjects(styleNatureId,
					referencedProjects)) {
				styleProjectNames.add(styleProject.getName());
			}
			return styleProjectNames;
		}
	}

	@Override
	public final List<String> getElementLayoutNames(IElementLayout.Type type,
			String styleNatureId, IProject[] referencedProjects) {
		ApplicationType applicationType = StylesPlugin
				.getApplicationType(styleNatureId);
		// Unlike the page and component variants, an element layout type the application type does
		// not support is an error rather than being skipped.
		if (!type.type.isSupported(applicationType)) {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		List<String> names = new ArrayList<String>();
		synchronized (styleProjects) {
			for (IStyleProject style : getStyleProjects(styleNatureId,
					referencedProjects)) {
				for (IElementLayout elemLayout : style.getElementLayouts(type)) {
					names.add(elemLayout.getPrefixedName());
				}
			}
			return names;
		}
	}

	@Override
	public final List<String> getStylePageNames(
			com.cyderex.ide.styles.core.IStylePage.Type type,
			String styleNatureId, IProject[] referencedProjects) {
		ApplicationType applicationType = StylesPlugin
				.getApplicationType(styleNatureId);
		List<String> names = new ArrayList<String>();
		synchronized (styleProjects) {
			for (IStyleProject style : getStyleProjects(styleNatureId,
					referencedProjects)) {
				for (IStylePage stylePage : style.getStylePages(type)) {
					if (!stylePage.getType().isSupported(applicationType)) {
						continue;
					}
					names.add(stylePage.getPrefixedName());
				}
			}
			return names;
		}
	}

	@Override
	public final List<String> getComponentLayoutNames(
			String componentTypeName, String styleNatureId,
			IProject[] referencedProjects) {
		// A project contributes names only when four conditions hold: it has a component type of
		// that name, the nature maps to a components project type, the unit model knows a top
		// plugin type of that name, and the plugin supports that unit for the application type.
		// Otherwise the project is skipped.
		ApplicationType applicationType = StylesPlugin
				.getApplicationType(styleNatureId);
		List<String> names = new ArrayList<String>();
		synchronized (styleProjects) {
			for (IStyleProject style : getStyleProjects(styleNatureId,
					referencedProjects)) {
				IStyleComponentType styleComponentType = style
						.getStyleComponentType(componentTypeName);
				if (styleComponentType == null) {
					continue;
				}
				ComponentsProjectType componentsProjectType = ComponentsProjectType
						.getSupportedType(styleNatureId);
				if (componentsProjectType == null) {
					continue;
				}
				ITopPluginType unitType = UnitsPlugin
						.getUnitModel(componentsProjectType).getTopPluginType(
						styleComponentType.getName(), referencedProjects);
				if (unitType == null
						|| !StylesPlugin.supportComponent(applicationType,
								unitType)) {
					continue;
				}
				for (IElementLayout elemLayout : styleComponentType.getComponentLayouts()) {
					// Names take the form "styleName/layoutName", the same path form getUnitLayout
					// splits.
					names.add(style.getName() + '/' + elemLayout.getName());
				}
			}
			return names;
		}
	}

	@Override
	public IStyleProject getStyleProject(String name, String styleNatureId,
			IProject[] referencedProjects) {
		// Returns the first available project with exactly that name, or null.
		synchronized (styleProjects) {
			for (IStyleProject styleProject : getStyleProjects(styleNatureId,
					referencedProjects)) {
				if (styleProject.getName().equals(name)) {
					return styleProject;
				}
			}
			return null;
		}
	}

	public void addStyleProject(IStyleProject styleProject) {
		styleProjects.add(styleProject);
		// Binding the IProject lets getElementByResource map the project itself back to its model
		// element.
		bindResource(styleProject.getProject(), styleProject);
	}

	public boolean removeStyleProject(IStyleProject styleProject) {
		// Unbinds first, then removes; returns whether the project was in the list.
		unbindResource(styleProject.getProject());
		return styleProjects.remove(styleProject);
	}

	@Override
	public IStyleModelElement getElementByResource(IResource res) {
		return styleElemsByResource.get(res);
	}

	/**
	 * Walks from the resource up through its parents until it finds a folder bound to a component
	 * type, so a file inside a component folder yields that folder's type. Returns null once the
	 * parent chain ends.
	 */
	@Override
	public IStyleComponentType getStyleUnitTypeByResource(IResource res) {
		if (res == null) {
			return null;
		}
		if (res instanceof IFolder) {
			IStyleModelElement modelElem = getElementByResource(res);
			if (modelElem instanceof IStyleComponentType) {
				return (IStyleComponentType) modelElem;
			}
		}
		return getStyleUnitTypeByResource(res.getParent());
	}

	public void bindResource(IResource res, IStyleModelElement styleElem) {
		styleElemsByResource.put(res, styleElem);
	}

	public void unbindResource(IResource res) {
		styleElemsByResource.remove(res);
	}

	@Override
	public Iterable<StyleInfo> getStyleInfos(String natureId, IProject[] referencedProjects) {
		// Plugin-provided (non-workspace) projects come first and workspace projects after them,
		// each group keeping the order from getStyleProjects.
		List<IStyleProject> styleProjects = getStyleProjects(natureId, referencedProjects);
		List<StyleInfo> result = Lists.newArrayList();
		for (IStyleProject styleProject : styleProjects) {
			if (!styleProject.isWorkspaceProject()) {
				result.add(StyleInfo.of(styleProject));
			}
		}
		for (IStyleProject styleProject : styleProjects) {
			if (styleProject.isWorkspaceProject()) {
				result.add(StyleInfo.of(styleProject));
			}
		}
		return result;
	}	
	
	@Override
	public IElementLayout getElementLayout(String path, IElementLayout.Type type,
			String styleNatureId, IProject[] referencedProjects) {
		if (path == null) {
			return null;
		}
		// Path form "styleName/elementName". StringUtils.split drops empty tokens, so "a//b" and
		// "/a/b/" also give two tokens. "a" or "a/b/c" return null.
		String[] tokens = StringUtils.split(path.trim(), '/');
		if (tokens.length != 2) {
			return null;
		}
		IStyleProject styleProject = getStyleProject(tokens[0], styleNatureId,
				referencedProjects);
		if (styleProject != null) {
			for (IElementLayout elemLayout : styleProject.getElementLayouts(type)) {
				if (tokens[1].equals(elemLayout.getName())) {
					return elemLayout;
				}
			}
		}
		return null;
	}

	@Override
	public IStylePage getStylePage(String path, com.cyderex.ide.styles.core.IStylePage.Type type,
			String styleNatureId, IProject[] referencedProjects) {
		if (path == null) {
			return null;
		}
		String[] tokens = StringUtils.split(path.trim(), '/');
		if (tokens.length != 2) {
			return null;
		}
		IStyleProject styleProject = getStyleProject(tokens[0], styleNatureId,
				referencedProjects);
		if (styleProject != null) {
			for (IStylePage stylePage : styleProject.getStylePages(type)) {
				if (tokens[1].equals(stylePage.getName())) {
					return stylePage;
				}
			}
		}
		return null;
	}

	@Override
	public IElementLayout getUnitLayout(String unitName, String path,
			String styleNatureId, IProject[] referencedProjects) {
		// Same path form, but the layout is looked up in the component type named unitName;
		// returns null if the project has no such type.
		if ((path == null) || (unitName == null)) {
			return null;
		}
		String[] tokens = StringUtils.split(path.trim(), '/');
		if (tokens.length != 2) {
			return null;
		}
		IStyleProject styleProject = getStyleProject(tokens[0], styleNatureId,
				referencedProjects);
		if (styleProject != null) {
			IStyleComponentType styleUnitType = styleProject
					.getStyleComponentType(unitName);
			if (styleUnitType == null) {
				return null;
			}
			for (IElementLayout elemLayout : styleUnitType.getComponentLayouts()) {
				if (tokens[1].equals(elemLayout.getName())) {
					return elemLayout;
				}
			}
		}
		return null;
	}

	@Override
	public IStyleProject getStyleProjectByAbsolutePath(String path, IProject[] referencedProjects) {
		// Tries each style nature in turn and returns the first available project whose absolute
		// path equals the given string exactly.
		for (String natureId : IStylesConstants.STYLE_PROJECT_NATURES) {
			for (IStyleProject styleProject : getStyleProjects(natureId, referencedProjects)) {
				if (path.equals(styleProject.getAbsolutePath())) {
					return styleProject;
				}
			}
		}
		return null;
	}

}
