/*
 * Base class for a style project, backed either by a workspace project or, outside the workspace,
 * by just a name and an absolute path. Element layouts and style pages are kept in multi-maps
 * keyed by type, and component types in a synchronized list. Each add or remove also binds or
 * unbinds the item's workspace resource in the StyleModel, and the built-in style project refuses
 * such changes. isAvailable decides visibility from a preference, the implicit-plugin check and
 * the referenced projects. Inherited style projects and supported resource model types are
 * computed on first use and then cached.
 */
package com.cyderex.ide.styles.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.internal.core.ResourceModelType;
import com.cyderex.ide.styles.internal.core.StyleModel;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.model.ApplicationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractStyleProject extends ResourceMapping
		implements IStyleProject,IAdaptable {

	/**
	 * A project with exactly this name gets an empty inherited list from
	 * computeInheritedStyleProjects.
	 */
	protected static final String BUILTINT_STYLE_PROJECT_NAME = "$BUILTIN$";

	/**
	 * Fixed per-instance object handed out by getModelObject, so each style project has its own
	 * model identity as a ResourceMapping.
	 */
	private final Object model = new Object();

	private IStyleModel styleModel;

	private IStyleModelElement parent;

	private final IProject project;

	private final String absolutePath;

	private final String name;

	private final String natureId;

	private final ApplicationType applicationType;
	
	private final String defaultProjectName;

	/**
	 * Single adds and removes are locked by the list wrapper, but iterating needs the explicit
	 * lock taken in getStyleComponentType.
	 */
	private final List<IStyleComponentType> componentTypes = Collections.synchronizedList(new ArrayList<IStyleComponentType>());
	
	/**
	 * Maps each IElementLayout.Type to several layouts; MultiValueMap has no locking of its own,
	 * so every access here synchronizes on the map.
	 */
	private final MultiMap elemLayouts = new MultiValueMap();
	
	private final MultiMap stylePages = new MultiValueMap();

	/**
	 * Null until the first getInheritedStyleProject call and never reset afterwards.
	 */
	private List<IStyleProject> fInheritedStyleProjects;

	private List<ResourceModelType> fSupportedResourceModelTypes;
	
	/**
	 * Argument checks fail with IllegalArgumentException, or NullPointerException when no
	 * application type exists for the nature. They require a non-empty nature id and default
	 * project name, a project carrying that nature, and a non-empty name and location.
	 */
	protected AbstractStyleProject(IProject project, IStyleModel styleModel,
			IStyleModelElement parent,
			String natureId) {
		this.styleModel = styleModel;
		this.parent = parent;
		this.natureId = natureId;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(natureId));
		this.defaultProjectName = StylesPlugin
				.getDefaultStyleProjectName(natureId);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(defaultProjectName));
		this.project = project;
		this.absolutePath = project.getLocation().toFile().getAbsolutePath();
		this.name = project.getName();
		Preconditions.checkArgument(ProjectNatures.hasNature(project, natureId));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(absolutePath));
		this.applicationType = Preconditions.checkNotNull(StylesPlugin
				.getApplicationType(natureId));
	}
	
	/**
	 * External variant: project stays null, so isWorkspaceProject is false and getAdapter gives
	 * null for IResource.
	 */
	protected AbstractStyleProject(String name, String absolutePath,
			IStyleModel styleModel, IStyleModelElement parent, String natureId) {
		this.styleModel = styleModel;
		this.parent = parent;
		this.natureId = natureId;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(natureId));
		this.defaultProjectName = StylesPlugin.getDefaultStyleProjectName(natureId);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(defaultProjectName));
		this.name = name;
		this.absolutePath = absolutePath;
		this.project = null;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(this.name));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(this.absolutePath));
		this.applicationType = Preconditions.checkNotNull(StylesPlugin.getApplicationType(natureId));
	}
	
	public IStyleModel getStyleModel() {
		return styleModel;
	}

	public final IStyleModelElement getParent() {
		return parent;
	}
	
	public final IProject getProject() {
		return project;
	}
	
	public final boolean isWorkspaceProject() {
		if (project != null) {
			return true;
		}
		return false;
	}

	public final String getNatureId() {
		return natureId;
	}

	public final String getDefaultProjectName() {
		return defaultProjectName;
	}
	
	/**
	 * A project is the default one when its name equals the default style project name registered
	 * for its nature.
	 */
	public final boolean isDefault() {
		return getName().equals(getDefaultProjectName());
	}
	
	public final String toString() {
		return getName();
	}
	
	/**
	 * Orders projects by name with case-sensitive String comparison, matching toString.
	 */
	public final int compareTo(IStyleProject other) {
		return getName().compareTo(other.getName());
	}
	
	public final String getAbsolutePath() {
		return absolutePath;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Only IResource is adapted, to the backing project, which is null for external projects; any
	 * other class yields null.
	 */
	public final Object getAdapter(Class adapter) {
		if (adapter==IResource.class) {
			return getProject();
		}
		return null;
	}

	public final boolean isAvailable(IProject[] referencedProjects) {
		return isAvailable(referencedProjects, true);
	}

	/**
	 * The checks run in order and the first one that matches decides the result.
	 */
	public final boolean isAvailable(IProject[] referencedProjects, boolean checkEnable) {
		// Special builtin style project
		if (this == getBuiltinStyleProject()) {
			return false;
		}
		
		// Check if disabled
		if (checkEnable) {
			// For a project named Foo the key is MODELING_DISABLE_DEFAULT_STYLE.Foo; a true value
			// hides the project only when checkEnable is set.
			String key = "MODELING_DISABLE_DEFAULT_STYLE."+getName();
			if (MFUIPlugin.getDefault().getPreferenceStore().getBoolean(key)) {
				return false;
			}	
		}
		
		// No references given
		if (referencedProjects == null) {
			// A null array means no reference filter, unlike an empty array, which returns false
			// below unless the project is an implicit plugin project.
			return true;
		}

		// Check if plugin project
		if (isImplicitPluginProject()) {
			return true;
		}

		// Check if project has references
		if (referencedProjects.length == 0) {
			return false;
		}

		// Check if reference is external
		if (!isWorkspaceProject()) {
			// External projects have no IProject, so they match a referenced project by name only.
			for (IProject prj : referencedProjects) {
				if (this.name.equals(prj.getName())) {
					return true;
				}
			}
			return false;
		} else if (ArrayUtils.contains(referencedProjects, getProject())) {
			return true;
		}
		return false;
	}

	/**
	 * The list is built once and wrapped unmodifiable, so later changes to the style model are not
	 * reflected in it.
	 */
	public final List<IStyleProject> getInheritedStyleProject() {
		if (this.fInheritedStyleProjects == null){
			List<IStyleProject> list = Lists.newArrayList();
			computeInheritedStyleProjects(list);
			this.fInheritedStyleProjects = Collections.unmodifiableList(list);
		}
		return this.fInheritedStyleProjects;
	}
	
	/**
	 * Order is built-in first, then the nature's default project. A non-default project gets
	 * [builtin, default], the default project gets [builtin], and the $BUILTIN$ project gets [],
	 * skipping any that are null.
	 */
	private final void computeInheritedStyleProjects(List<IStyleProject> list) {
		if (BUILTINT_STYLE_PROJECT_NAME.equals(getName())) {
			return;
		}
		IStyleProject builtinStyleProject = getBuiltinStyleProject();
		if (builtinStyleProject != null) {
			list.add(builtinStyleProject);
		}
		if (!isDefault()) {
			IStyleProject defaultStyle = getStyleModel().getStyleProject(getDefaultProjectName(), getNatureId(), null);
			if (defaultStyle != null) {
				list.add(defaultStyle);
			}
		}
	}

	/**
	 * The subclass factory runs only until it returns non-null; a null result throws
	 * NullPointerException and leaves the field null, so the next call tries again.
	 */
	public final List<ResourceModelType> getSupportedResourceModelTypes() {
		if (fSupportedResourceModelTypes == null){
			fSupportedResourceModelTypes = createSupportedResourceModelTypes();
			Preconditions.checkNotNull(fSupportedResourceModelTypes);
		}
		return this.fSupportedResourceModelTypes;
	}

	protected abstract List<ResourceModelType> createSupportedResourceModelTypes();

	public final boolean supportElementLayoutType(IElementLayout.Type type) {
		return type.type.isSupported(applicationType);
	}

	public final boolean supportComponent(ITopPluginType unitType) {
		return StylesPlugin.supportComponent(applicationType, unitType);
	}

	public final boolean supportSpecialPage(IStylePage.Type type) {
		return type.isSupported(applicationType);
	}	
	
	/**
	 * COMPONENT layouts are never stored here, so that type falls to the default branch and throws
	 * IllegalArgumentException. The result is a copy that callers may modify.
	 */
	public final List<IElementLayout> getElementLayouts(IElementLayout.Type type) {
		switch (type) {
		case ATTRIBUTE:
		case CELL:
		case FIELD:
		case FRAME:
		case GRID:
		case EVENT:
		case PAGE:
		case SCREEN:
			synchronized (elemLayouts) {
				// The map returns the collection held for the key, or null when nothing was ever
				// put under it.
				Collection coll = (Collection) elemLayouts.get(type);
				if (coll != null) {
					return Lists.newArrayList(coll);
				} else {
					return Lists.newArrayList();
				}
			}
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	final List<IElementLayout> getElementLayouts() {
		synchronized (elemLayouts) {
			return new ArrayList<IElementLayout>(elemLayouts.values());
		}
	}

	/**
	 * The layout is stored under its own type; the resource binding happens outside the lock,
	 * after the map is updated.
	 */
	final void addElementLayout(IElementLayout elemLayout) {
		Preconditions.checkState(this!=getBuiltinStyleProject());
		if (elemLayout.getType() == IElementLayout.Type.COMPONENT) {
			throw new IllegalArgumentException(
					"Could not add a generic component layout");
		}
		synchronized (elemLayouts) {
			elemLayouts.put(elemLayout.getType(), elemLayout);
		}
		((StyleModel) getStyleModel()).bindResource(
				elemLayout.getWorkspaceFile(), elemLayout);
	}

	/**
	 * The resource is unbound even when the layout was not in the map; the result is true only if
	 * the map actually held this layout under its type.
	 */
	final boolean removeElementLayout(IElementLayout elemLayout) {
		Preconditions.checkState(this!=getBuiltinStyleProject());
		if (elemLayout.getType() == IElementLayout.Type.COMPONENT) {
			throw new IllegalArgumentException(
					"Could not remove a generic component layout");
		}
		((StyleModel) getStyleModel()).unbindResource(elemLayout
				.getWorkspaceFile());
		synchronized (elemLayouts) {
			return elemLayouts.remove(elemLayout.getType(), elemLayout) !=null;
		}
	}

	public final List<IStylePage> getStylePages(IStylePage.Type type) {
		synchronized (stylePages) {
			Collection coll = (Collection) stylePages.get(type);
			if (coll != null) {
				return Lists.newArrayList(coll);
			} else {
				return Lists.newArrayList();
			}
		}
	}
	
	final List<IStylePage> getStylePages() {
		synchronized (stylePages) {
			return new ArrayList<IStylePage>(stylePages.values());
		}
	}

	/**
	 * Unlike element layouts, style pages of any type are accepted.
	 */
	final void addStylePage(IStylePage stylePage) {
		Preconditions.checkState(this!=getBuiltinStyleProject());
		synchronized (stylePages) {
			stylePages.put(stylePage.getType(), stylePage);
		}
		((StyleModel) getStyleModel()).bindResource(
				stylePage.getWorkspaceFile(), stylePage);
	}

	final boolean removeStylePage(IStylePage stylePage) {
		Preconditions.checkState(this!=getBuiltinStyleProject());
		((StyleModel) getStyleModel()).unbindResource(stylePage.getWorkspaceFile());
		synchronized (stylePages) {
			return stylePages.remove(stylePage.getType(), stylePage) != null;
		}
	}
	
	/**
	 * Returns a snapshot copy, so callers can iterate it without holding the list's lock.
	 */
	public final List<IStyleComponentType> getStyleComponentTypes() {
		return new ArrayList<IStyleComponentType>(this.componentTypes);
	}
	
	/**
	 * Returns the first component type whose name equals the argument, or null when none matches.
	 */
	public final IStyleComponentType getStyleComponentType(String name) {
		synchronized (componentTypes) {
			for (IStyleComponentType componentType : componentTypes) {
				if (componentType.getName().equals(name)) {
					return componentType;
				}
			}
			return null;
		}
	}
	
	final void addStyleComponentType(IStyleComponentType componentType) {
		Preconditions.checkState(this!=getBuiltinStyleProject());
		this.componentTypes.add(componentType);
		((StyleModel)getStyleModel()).bindResource(
				componentType.getWorkspaceFolder(), componentType);
	}

	final boolean removeStyleComponentType(IStyleComponentType componentType) {
		Preconditions.checkState(this!=getBuiltinStyleProject());
		((StyleModel)getStyleModel()).unbindResource(
				componentType.getWorkspaceFolder());
		// Removes the first equal element and reports whether the list contained it.
		return this.componentTypes.remove(componentType);
	}
	
	/*
	 * ResourceMapping methods
	 */
	public final Object getModelObject() {
		return model;
	}
	
	/**
	 * No model provider id is given, and the mapping below reports no projects and no traversals,
	 * so it covers no resources.
	 */
	public final String getModelProviderId() {
		return null;
	}

	public IProject[] getProjects() {
		return new IProject[0];
	}

	public ResourceTraversal[] getTraversals(ResourceMappingContext context, IProgressMonitor monitor) throws CoreException {
		return new ResourceTraversal[0];
	}
}
