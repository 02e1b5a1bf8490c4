/*
 * Discovers, once per project type, the bundle-backed components projects contributed through the
 * components extension point, and indexes them by canonical path. Both public lookups first call
 * the synchronized initProjects, which on first use builds an immutable project list and the path
 * map. Later calls reuse the same objects.
 */
package com.cyderex.ide.components.core;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.ExtensionPoints;
import com.cyderex.ide.components.core.debug.ComponentsCoreDebug;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.osgi.framework.Bundle;

final class BundleComponentsProjectSet {
	private final ComponentsProjectType type;
	/**
	 * Null until the first initProjects call; afterwards an immutable list that is handed out to
	 * callers as is.
	 */
	private List<IComponentsProject> projects;
	private final Map<String, IComponentsProject> projectsByAbsolutePath = Maps.newHashMap();


	public BundleComponentsProjectSet(ComponentsProjectType type) {
		super();
		this.type = Preconditions.checkNotNull(type);
	}

	public Iterable<IComponentsProject> getAll() {
		initProjects();
		return this.projects;
	}

	private synchronized void initProjects() {
		if (this.projects == null) {
			this.projects = Lists.newArrayList();
			IConfigurationElement[] configurationElements = ExtensionPoints.getConfigurationElements(
				ComponentsCore.COMPONENTS_EXT_POINT_ID,
				ComponentsCore.COMPONENTS_CONF_ELEM_NAME,
				null);
			for (IConfigurationElement configurationElement : configurationElements) {
				String t = configurationElement.getAttribute("type");
				// An element is skipped when its type attribute belongs to a different project
				// type: 'mobile' goes only to MOBILE, 'web' only to WEB, and a missing or empty
				// attribute only to WEB_OLD. Any other attribute value is accepted for every type.
				if (!(("mobile".equals(t) && this.type != ComponentsProjectType.MOBILE)
					|| ("web".equals(t) && this.type != ComponentsProjectType.WEB)
					|| (Strings.isNullOrEmpty(t) && this.type != ComponentsProjectType.WEB_OLD))) {
					final Bundle bundle = ExtensionPoints.getContributingBundle(configurationElement);
					final BundleComponentsProject project = new BundleComponentsProject(bundle, type);
					this.projects.add(project);
					ComponentsCoreDebug.BASE.debug("Loaded bundle components project: %s", bundle.getSymbolicName());
				}
			}
			
			// The list is frozen before indexing, so callers of getAll cannot change it.
			this.projects = ImmutableList.copyOf(this.projects);
			for (final IComponentsProject prj : this.projects) {
				final String path = prj.getAbsolutePath();
				// Two projects that resolve to the same canonical path fail initialisation with
				// IllegalStateException.
				Preconditions.checkState(!this.projectsByAbsolutePath.containsKey(path), "Project with path %s has been already added", path);
				this.projectsByAbsolutePath.put(path, prj);
			}
		}
	}

	/**
	 * Returns null when no project of this type has the given path.
	 */
	public IComponentsProject getComponentsProjectByAbsolutePath(String path) {
		this.initProjects();
		return this.projectsByAbsolutePath.get(path);
	}

}
