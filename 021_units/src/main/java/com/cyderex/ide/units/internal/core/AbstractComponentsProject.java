/*
 * Models a project that holds component and event types, backed either by a workspace project or
 * by an installed bundle, and reads its priority, label, type order, type groups and warning
 * settings from a root "Components" element in Components.xml. Types enter through
 * addTopPluginType, which files each into the combined list and into the component or event list,
 * binds it in the plugin model and checks that the model resolves its name back to the same
 * instance; removeTopPluginType undoes this. The sorted views, groups and warning list are built
 * lazily from the configuration and cached until the type set changes. Priority is read once at
 * construction, and the label once on first use.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ComponentTypeGroup;
import com.cyderex.ide.units.core.ComponentWarningPreference;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.resources.mapping.ResourceMappingContext;
import org.eclipse.core.resources.mapping.ResourceTraversal;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

abstract class AbstractComponentsProject extends ResourceMapping implements IUnitProject,
		IAdaptable {
	/**
	 * Fixed identity object handed out by getModelObject.
	 */
	private final Object model = new Object();
	private final IPluginModel componentModel;
	/**
	 * Both stay null until set from outside through the setters.
	 */
	private String errorStatus, warningStatus;
	private final ComponentsProjectType componentsProjectType;
	/**
	 * Integer.MAX_VALUE unless Components.xml gives a parseable priority attribute.
	 */
	private int priority;

	/**
	 * Every added type lands here and in exactly one of the component or event lists below;
	 * getters wrap these lists in read-only views.
	 */
	private final List<ITopPluginType<?, ?, ?>> fTopPluginTypes = Collections
			.synchronizedList(new ArrayList<ITopPluginType<?, ?, ?>>());
	private final List<IComponentType> fComponentTypes = Collections
			.synchronizedList(new ArrayList<IComponentType>());
	private final List<IEventType> fEventTypes = Collections.synchronizedList(new ArrayList<IEventType>());

	private final IProject project;
	private final String absolutePath;
	private final String internalName;
	private String externalName;

	/**
	 * null means not read yet; after the first getLabel it holds the attribute value, or an empty
	 * string when there is none.
	 */
	private String labelFromContent = null;

	/**
	 * Lazy caches: null means rebuild on the next call; add and remove reset them to null.
	 */
	private List<ITopPluginType<?, ?, ?>> sortedTopPluginTypes;

	private List<IComponentType> sortedComponentTypes;

	private List<IEventType> sortedEventTypes;

	private List<ComponentWarningPreference> warningPreferences;

	private List<ComponentTypeGroup> sortedComponentTypeGroups;

	private final boolean fIsImplicitPluginProject;

	/**
	 * @param project
	 *            the IProject the resulting model element is based
	 */
	public AbstractComponentsProject(final IProject project, final IPluginModel componentsModel) {
		this.componentModel = componentsModel;
		// Fails with a NullPointerException when the project maps to no ComponentsProjectType.
		this.componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getByComponentsProject(project));
		this.project = project;
		this.internalName = project.getName();
		updateExternalName(null);
		this.absolutePath = project.getLocation().toFile().getAbsolutePath();
		this.fIsImplicitPluginProject = false;

		// Must run after project and internalName are assigned, because setPriority reads
		// Components.xml through them.
		this.setPriority();
		Preconditions.checkArgument(!Strings.isNullOrEmpty(absolutePath));
	}

	/**
	 * @param absolutePath
	 *            the absolute path of the project directory
	 */
	public AbstractComponentsProject(final String internalName, final String externalName,
			final String absolutePath, final IPluginModel componentsModel, final boolean isImplicitPluginProject,
			final ComponentsProjectType componentsProjectType) {
		// Used for projects outside the workspace: project stays null, so configuration is read
		// from the bundle whose symbolic name is internalName.
		this.componentModel = componentsModel;
		this.componentsProjectType = Preconditions.checkNotNull(componentsProjectType);
		this.project = null;
		this.internalName = internalName;
		updateExternalName(externalName);
		this.absolutePath = (absolutePath);
		this.fIsImplicitPluginProject = isImplicitPluginProject;
		this.setPriority();

		Preconditions.checkArgument(!Strings.isNullOrEmpty(absolutePath));
	}

	@Override
	public final ComponentsProjectType getComponentsProjectType() {
		return this.componentsProjectType;
	}
	
	/**
	 * Any failure is logged and leaves MAX_VALUE; for example priority="5" gives 5, while
	 * priority="abc" throws NumberFormatException, is logged and keeps MAX_VALUE.
	 */
	private void setPriority() {
		this.priority = Integer.MAX_VALUE;
		
		try {
			Element unitsConf = readComponentsConfiguration();
			if(unitsConf != null) {
				// priority
				String priorityAsString = unitsConf.valueOf("@priority");
				if(StringUtils.isNotBlank(priorityAsString)) {
					this.priority = Integer.parseInt(priorityAsString);
				}
			}
		} catch (Throwable exception) {
			Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
		}
		
	}
	
	@Override
	public int getPriority() {
		return this.priority;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<ITopPluginType<?, ?, ?>> getTopPluginTypes() {
		// Read-only view over the live list, so later additions show through it.
		return Collections.unmodifiableList(fTopPluginTypes);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<IComponentType> getComponentTypes() {
		return Collections.unmodifiableList(fComponentTypes);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<IEventType> getEventTypes() {
		return Collections.unmodifiableList(fEventTypes);
	}

	/**
	 * Caches are cleared first so every derived view is rebuilt with the new type. The casts
	 * require the type to be an AbstractTopPluginType and the model a PluginsModel. The final
	 * lookup must resolve the name back to this very instance; another type already bound under
	 * the same name makes it throw.
	 */
	public void addTopPluginType(final ITopPluginType<?, ?, ?> type) {
		sortedTopPluginTypes = null;
		sortedComponentTypes = null;
		sortedEventTypes = null;
		sortedComponentTypeGroups = null;
		warningPreferences = null;
		fTopPluginTypes.add(type);
		if (type instanceof IComponentType) {
			fComponentTypes.add((IComponentType) type);
		} else if (type instanceof IEventType) {
			fEventTypes.add((IEventType) type);
		} else {
			throw new RuntimeException("Unsupported type " + type);
		}
		((AbstractTopPluginType) type).setUnitProject(this);
		((PluginsModel) getPluginModel()).bindResource((type).getFolder(), type);
		ITopPluginType<?, ?, ?> ut = getPluginModel().getTopPluginType(type.getName(), null);
		if (type != ut) {
			throw new RuntimeException("Wrong component type " + type + " vs " + ut);
		}
	}

	/**
	 * Unbinds before checking that the name no longer resolves; a remaining binding throws before
	 * the type is detached. Returns whether the type was in the combined list.
	 */
	public boolean removeTopPluginType(final ITopPluginType<?, ?, ?> type) {
		sortedTopPluginTypes = null;
		sortedComponentTypes = null;
		sortedEventTypes = null;
		sortedComponentTypeGroups = null;
		warningPreferences = null;
		((PluginsModel) getPluginModel()).unbindResource((type).getFolder(), type);
		ITopPluginType<?, ?, ?> ut = getPluginModel().getTopPluginType(type.getName(), null);
		if (ut != null) {
			throw new RuntimeException("Invalid component type " + ut);
		}
		((AbstractTopPluginType) type).setUnitProject(null);
		// The type sits in only one of these lists, so one of the two removals does nothing.
		fComponentTypes.remove(type);
		fEventTypes.remove(type);
		return fTopPluginTypes.remove(type);
	}

	/**
	 * {@inheritDoc}
	 */
	public final IProject getProject() {
		return project;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isWorkspaceProject() {
		return (project != null);
	}

	public final boolean isImplicitPluginProject() {
		return this.fIsImplicitPluginProject;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getAbsolutePath() {
		return absolutePath;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getInternalName() {
		return internalName;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getExternalName() {
		return externalName;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getLabel() {
		// Reads the configuration only once, because the empty-string fallback makes the field
		// non-null from then on.
		if (labelFromContent == null) {
			Element elem = readComponentsConfiguration();
			if (elem != null) {
				labelFromContent = elem.attributeValue("label");
			}
			labelFromContent = Strings.nullToEmpty(labelFromContent);
		}
		
		// Example: with label="Core" the result is "Core"; with no label attribute or no
		// configuration it is the external name.
		return !Strings.isNullOrEmpty(labelFromContent)? labelFromContent : getExternalName();
	}

	/**
	 * Sets the external name, falling back to the internal name when <code>null</code>.
	 */
	public final void updateExternalName(final String preferredExternalName) {
		if (preferredExternalName != null) {
			externalName = preferredExternalName;
		} else {
			externalName = internalName;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString() {
		return getExternalName();
	}

	/**
	 * {@inheritDoc}
	 */
	public final List<ITopPluginType<?, ?, ?>> getSortedTopPluginTypes() {
		// Types named by Component elements anywhere in the configuration (the XPath "//Component"
		// also reaches those inside groups) come first in document order, then the unnamed rest in
		// natural order. Example: types A, B, C and a configuration naming C then A gives [C, A,
		// B].
		if (sortedTopPluginTypes == null) {
			final List<ITopPluginType<?, ?, ?>> list = Lists.newArrayList();
			final Element definitions = readComponentsConfiguration();
			if (definitions != null) {
				final List<ITopPluginType<?, ?, ?>> unitTypes = getTopPluginTypes();
				final Map<String, ITopPluginType<?, ?, ?>> unitTypesByName = Maps.newHashMap();
				for (ITopPluginType<?, ?, ?> unitType : unitTypes) {
					unitTypesByName.put(unitType.getName(), unitType);
				}
				for (Object node : definitions.selectNodes("//Component")) {
					final String name = ((Element) node).getText();
					final ITopPluginType<?, ?, ?> unitType = unitTypesByName.get(name);
					if (unitType != null) {
						if (!list.contains(unitType)) {
							list.add(unitType);
						}
						// Removing the name makes a later duplicate Component element find
						// nothing, so each type appears once.
						unitTypesByName.remove(name);
					}
				}
				List<ITopPluginType<?, ?, ?>> unreferencedUniTypes = new ArrayList<ITopPluginType<?, ?, ?>>(
						unitTypesByName.values());
				Collections.sort(unreferencedUniTypes);
				list.addAll(unreferencedUniTypes);
			} else {
				list.addAll(getTopPluginTypes());
				// Without a configuration, the order is purely natural.
				Collections.sort(list);
			}
			sortedTopPluginTypes = Collections.unmodifiableList(list);
		}
		return sortedTopPluginTypes;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<IComponentType> getSortedComponentTypes() {
		// Ignores the configuration; natural order only.
		if (sortedComponentTypes == null) {
			final List<IComponentType> list = Lists.newArrayList();
			for (ITopPluginType<?, ?, ?> type : getTopPluginTypes()) {
				if (type instanceof IComponentType) {
					list.add((IComponentType) type);
				}
			}
			Collections.sort(list);
			sortedComponentTypes = Collections.unmodifiableList(list);
		}
		return sortedComponentTypes;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<IEventType> getSortedEventTypes() {
		if (sortedEventTypes == null) {
			final List<IEventType> list = Lists.newArrayList();
			for (ITopPluginType<?, ?, ?> type : getTopPluginTypes()) {
				if (type instanceof IEventType) {
					list.add((IEventType) type);
				}
			}
			Collections.sort(list);
			sortedEventTypes = Collections.unmodifiableList(list);
		}
		return sortedEventTypes;
	}

	/**
	 * {@inheritDoc}
	 */
	public final List<ComponentTypeGroup> getSortedComponentTypeGroups() {
		// Each Group element of the root becomes a group of those of its Component names that
		// match known component types, keeping only the first group that names a type and dropping
		// groups left empty. Component types that are still ungrouped are then taken in sorted
		// order and cut into chunks.
		if (sortedComponentTypeGroups == null) {
			final List<ComponentTypeGroup> groups = Lists.newArrayList();
			final Element configuratioElements = readComponentsConfiguration();
			if (configuratioElements != null) {
				final Map<String, IComponentType> unitTypesByName = Maps.newHashMap();
				for (IComponentType type : getComponentTypes()) {
					unitTypesByName.put(type.getName(), type);
				}
				final List<IComponentType> visitedUnitTypes = Lists.newArrayList();
				for (Element groupNode : Elements.elements(configuratioElements, "Group")) {
					final List<IComponentType> list = Lists.newArrayList();
					for (Element componentNode : Elements.elements(groupNode, "Component")) {
						final String name = componentNode.getText();
						final IComponentType type = unitTypesByName.get(name);
						if (type != null) {
							if (!visitedUnitTypes.contains(type)) {
								list.add(type);
							}
							visitedUnitTypes.add(type);
							unitTypesByName.remove(name);
						}
					}
					if (!list.isEmpty()) {
						groups.add(new ComponentTypeGroup(list));
					}
				}
			}
			final List<IComponentType> missingTypes = Lists.newArrayList(getSortedComponentTypes());
			for (ComponentTypeGroup group : groups) {

				// Leaves only the types that no configured group took.
				missingTypes.removeAll(group.sortedComponentTypes);
			}
			int size = missingTypes.size();
			if (size > 0) {
				// ungrouped types are split into groups of about sqrt(size) elements
				int dim = (int) Math.ceil(Math.sqrt(Math.max(0, size)));
				for (Iterator<IComponentType> i = missingTypes.iterator(); i.hasNext();) {
					final List<IComponentType> temp = Lists.newArrayList();
					for (int j = 0; j < dim && i.hasNext(); j++) {
						temp.add(i.next());
					}
					groups.add(new ComponentTypeGroup(temp));
				}
			}
			sortedComponentTypeGroups = Collections.unmodifiableList(groups);
		}
		return sortedComponentTypeGroups;
	}

	/**
	 * {@inheritDoc}
	 */
	public final List<ComponentWarningPreference> getWarningPreferences() {
		// One preference per Warning child of the root, in document order; the list is empty
		// without a configuration.
		if (warningPreferences == null) {
			List<ComponentWarningPreference> prefs = Lists.newArrayList();
			final Element configuratioElements = readComponentsConfiguration();
			if (configuratioElements != null) {
				Iterator<?> i = configuratioElements.elementIterator("Warning");
				while (i.hasNext()) {
					prefs.add(new ComponentWarningPreference((Element) i.next()));
				}
			}
			warningPreferences = Collections.unmodifiableList(prefs);
		}
		return warningPreferences;
	}

	/**
	 * {@inheritDoc} Implementation of the <code>IAdaptable</code> interface.
	 */
	@SuppressWarnings("rawtypes")
	public final Object getAdapter(Class adapter) {
		// Only IResource is supported, and it yields null for a project outside the workspace.
		if (adapter == IResource.class) {
			return getProject();
		}
		return null;
	}

	/**
	 * Parses the file again on every call; the callers cache what they derive from it.
	 */
	private Element readComponentsConfiguration() {
		return doReadComponentsConfiguration(project, internalName);
	}

	/**
	 * Reads the workspace project's root Components.xml when accessible, otherwise the bundle
	 * entry of that name. The root element is returned only when it is named Components; a missing
	 * file, a read error or a parse error all give null.
	 */
	private static Element doReadComponentsConfiguration(final IProject project, final String internalName) {
		InputStream inStream = null;
		try {
			if (project == null) {
				Bundle bundle = Platform.getBundle(internalName);
				if (bundle != null) {
					URL unitsURL = bundle.getEntry("Components.xml");
					if (unitsURL != null) {
						inStream = unitsURL.openStream();
					}
				}
			} else {
				IFile unitsFile = project.getFile("Components.xml");
				if (unitsFile.isAccessible()) {
					inStream = unitsFile.getContents();
				}
			}
			if (inStream != null) {
				SAXReader saxReader = new SAXReader();
				// Turns off external entities and external DTD loading, so parsing uses only the
				// file's own content.
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = saxReader.read(inStream);
				Element elem = doc.getRootElement();
				if (elem != null) {
					if ("Components".equals(elem.getName())) {
						return elem;
					}
				}
			}
		} catch (Throwable e) {
			// an unreadable configuration is treated as missing
		} finally {
			// closeQuietly accepts null, so this also holds when no stream was opened.
			IOUtils.closeQuietly(inStream);
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isAvailable(final IProject[] referencedProjects) {
		// A null array means no restriction, and implicit plugin projects always pass; otherwise
		// an empty array fails, a bundle-backed project matches by name and a workspace project
		// matches the IProject itself.
		if (referencedProjects == null) {
			return true;
		}
		if (isImplicitPluginProject()) {
			return true;
		}
		if (referencedProjects.length == 0) {
			return false;
		}
		if (!isWorkspaceProject()) {
			for (IProject prj : referencedProjects) {
				if (internalName.equals(prj.getName())) {
					return true;
				}
			}
		} else {
			if (ArrayUtils.contains(referencedProjects, getProject())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public IPluginModel getPluginModel() {
		return componentModel;
	}

	/**
	 * {@inheritDoc}
	 */
	public IPluginModelElement getParent() {
		return getPluginModel();
	}

	/**
	 * {@inheritDoc}
	 */
	public final int compareTo(final IPluginModelElement obj) {
		// Compares external names, since toString returns them.
		return toString().compareTo(obj.toString());
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getErrorStatus() {
		return errorStatus;
	}

	public final void setErrorStatus(final String errorStatus) {
		this.errorStatus = errorStatus;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getWarningStatus() {
		return warningStatus;
	}

	public final void setWarningStatus(final String warningStatus) {
		this.warningStatus = warningStatus;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getModelObject() {
		return model;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getModelProviderId() {
		// As a ResourceMapping this element names no provider id, projects or traversals.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public IProject[] getProjects() {
		return new IProject[0];
	}

	/**
	 * {@inheritDoc}
	 */
	public ResourceTraversal[] getTraversals(ResourceMappingContext context, IProgressMonitor monitor)
			throws CoreException {
		return new ResourceTraversal[0];
	}

}
