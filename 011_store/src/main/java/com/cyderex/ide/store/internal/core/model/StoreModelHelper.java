/*
 * Helper logic behind the store model's items, versions, reviews, project mappings and resource
 * bindings, all as static methods that take the model object as self. Bindings are resolved
 * through their parent mapping's workspace project and its IfmlNature, then matched against each
 * ResourceType's binding path prefix to find the bound resource, its type and related folders.
 * getSecondaryResources builds on getResource, and folder lookups walk the workspace tree
 * recursively. Version lookups sort versions newest-first by ordinal and pick the first enabled
 * stable one.
 */
package com.cyderex.ide.store.internal.core.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.VersionPredicates;
import com.cyderex.commons.eclipse.core.resources.WorkspacePredicates;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IItem.ResourceType;
import com.cyderex.ide.store.core.model.IResourceBinding;
import com.cyderex.ide.store.core.model.IReview;
import com.cyderex.ide.store.core.model.IStoreMapping;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.IVersion.ReleaseType;
import com.cyderex.ide.store.core.model.IVersion.Status;
import com.cyderex.ide.store.core.model.IfmlNature;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public final class StoreModelHelper {

	/**
	 * Matches component templates, e.g. "Templates/Components/Grid/Basic.comp.template" gives
	 * group 1 "Grid" and group 2 "Basic"; the leading [^\.] rejects names that start with a dot.
	 */
	private static final Pattern GENERIC_COMPONENT_TEMPLATE_BINDING_PATTERN = Pattern
			.compile("^Templates/Components/([^/]+)/([^\\.].*?)\\.comp\\.template$");

	/**
	 * Group 2 is the last dot-free segment before ".template", so "Templates/a.b.list.template"
	 * gives group 1 "a.b" and group 2 "list".
	 */
	private static final Pattern GENERIC_TEMPLATE_BINDING_PATTERN = Pattern
			.compile("^Templates/([^\\.].*?)\\.([^\\.]+)\\.template$");

	/**
	 * Only the "login" and "error" kinds ending in ".page" match, e.g. "Templates/Main.login.page"
	 * gives group 1 "Main".
	 */
	private static final Pattern GENERIC_SPECIAL_PAGE_BINDING_PATTERN = Pattern
			.compile("^Templates/([^\\.].*?)\\.(login|error)\\.page$");

	/**
	 * Non instantiable constructor.
	 */
	private StoreModelHelper() {
	}

	/**
	 * Returns a tag set as a lowercase set of strings.
	 */
	public static Set<String> getTagSet(IItem self) {
		// Splitting drops empty pieces and trims each one, so "Web, UI,,web" yields {"web", "ui"},
		// since the lower-casing folds duplicates.
		Set<String> tags = Sets.newHashSet();
		for (String tag : Splitter.on(',').omitEmptyStrings().trimResults()
				.split(self.getTags())) {
			tags.add(tag.toLowerCase());
		}
		return tags;
	}

	public static Timestamp getUpdateTimestamp(IVersion self) {
		String timestampString = self
				.getStringValue(IVersion.UpdateTimestamp.class);
		Timestamp timestamp = null;
		try {
			// Text that Timestamp.valueOf cannot parse falls back to the epoch (Timestamp(0))
			// instead of failing, so callers always get a non-null value.
			timestamp = Timestamp.valueOf(timestampString);
		} catch (IllegalArgumentException e) {
			timestamp = new Timestamp(0);
		}
		return timestamp;
	}

	public static Timestamp getTimestamp(IReview self) {
		String timestampString = self
				.getStringValue(IReview.Timestamp.class);
		Timestamp timestamp = null;
		try {
			// As for versions, unparseable text becomes Timestamp(0) so review ordering never sees
			// null.
			timestamp = Timestamp.valueOf(timestampString);
		} catch (IllegalArgumentException e) {
			timestamp = new Timestamp(0);
		}
		return timestamp;
	}

	public static IProject getProject(IStoreMapping self) {
		// The mapping stores only the project name; the handle is looked up in the workspace root
		// each call and need not exist.
		return ResourcesPlugin.getWorkspace().getRoot()
				.getProject(self.getStringValue(IStoreMapping.Project.class));
	}

	public static final void setProject(IStoreMapping self, IProject project) {
		// A null project stores a null name, which clears the mapping's project through the
		// document's update session.
		self.getDocument().getUpdateSession().setProperty(self,
				IStoreMapping.Project.class,
				project != null ? project.getName() : null);
	}

	private static IProject getProject(IResourceBinding self) {
		return ((IStoreMapping) self.getParentElement()).getProject();
	}

	public static IResource getResource(IResourceBinding self) {
		IProject project = getProject(self);
		String path = self.getPath();
		// Fails with NullPointerException when the project has no IfmlNature, since every later
		// match compares against it.
		IfmlNature ifmlNature = Preconditions.checkNotNull(IfmlNature
				.getByProject(project));
		// First pass: a binding whose path starts with a project-level prefix for this nature
		// stands for the whole project.
		for (ResourceType resType : new IItem.ResourceType[] {
				IItem.ResourceType.WEB_PROJECT,
				IItem.ResourceType.MOBILE_PROJECT,
				IItem.ResourceType.BPM_PROJECT,
				IItem.ResourceType.STYLE_PROJECT,
				IItem.ResourceType.MOBILE_STYLE_PROJECT }) {
			if (resType.getIfmlNature() == ifmlNature
					&& path.startsWith(resType.getBindingPathPrefix())) {
				return project;
			}
		}
		// Second pass: component, validation rule and template prefixes also resolve to the
		// project, but only if it carries one of the type's nature ids; otherwise the search falls
		// through.
		for (ResourceType resType : new IItem.ResourceType[] {
				IItem.ResourceType.COMPONENT,
				IItem.ResourceType.MOBILE_COMPONENT,
				IItem.ResourceType.VALIDATION_RULE,
				IItem.ResourceType.MOBILE_VALIDATION_RULE,
				IItem.ResourceType.TEMPLATE,
				IItem.ResourceType.MOBILE_TEMPLATE }) {
			if (resType.getIfmlNature() == ifmlNature
					&& path.startsWith(resType.getBindingPathPrefix())) {
				boolean natureMatch = false;
				for (String natureId : resType.getIfmlNature()
						.getIfmlProjectNatureIds()) {
					if (WorkspacePredicates.hasNature(natureId)
							.apply(project)) {
						natureMatch = true;
						break;
					}
				}
				if (natureMatch) {
					return project;
				}
			}
		}
		// Third pass: template paths lose their binding prefix so the remainder is looked up
		// relative to the project; other paths are used unchanged.
		for (ResourceType resType : new IItem.ResourceType[] {
				IItem.ResourceType.TEMPLATE,
				IItem.ResourceType.MOBILE_TEMPLATE }) {
			if (resType.getIfmlNature() == ifmlNature
					&& path.startsWith(resType.getBindingPathPrefix())) {
				path = path.substring(resType.getBindingPathPrefix().length());
				break;
			}
		}
		IResource resource = project.findMember(path);
		// Missing or inaccessible members yield null rather than a stale handle.
		if (resource != null && resource.isAccessible()) {
			return resource;
		} else {
			return null;
		}
	}

	public static List<IResource> getSecondaryResources(IResourceBinding self) {
		IResource mainResource = self.getResource();
		// Without a main resource there is nothing to relate, so an empty immutable list is
		// returned.
		if (mainResource == null) {
			return ImmutableList.of();
		}
		IProject project = mainResource.getProject();
		IfmlNature ifmlNature = Preconditions.checkNotNull(IfmlNature
				.getByProject(project));
		String path = self.getPath();
		// Component bindings collect every folder in the project named like the main folder; web
		// projects also search under "src" for the lower-cased name.
		if (path.startsWith(IItem.ResourceType.COMPONENT.getBindingPathPrefix())
				|| path
						.startsWith(IItem.ResourceType.MOBILE_COMPONENT
								.getBindingPathPrefix())) {
			if (mainResource instanceof IFolder) {
				String folderName = mainResource.getName();
				List<IResource> resources = Lists.newArrayList();
				resources.addAll(getFolders(project, WorkspacePredicates
						.hasName(folderName)));
				if (ifmlNature == IfmlNature.WEB) {
					resources.addAll(getFolders(project.getFolder("src"),
							WorkspacePredicates.hasName(folderName
									.toLowerCase())));
				}
				return resources;
			}
		} else if (path
				.startsWith(IItem.ResourceType.VALIDATION_RULE
						.getBindingPathPrefix())
				|| path
						.startsWith(IItem.ResourceType.MOBILE_VALIDATION_RULE
								.getBindingPathPrefix())) {
			// Validation rules only have secondary folders in web projects, found under "src" by
			// lower-cased name; other natures get an empty mutable list.
			if (mainResource instanceof IFolder) {
				String folderName = mainResource.getName();
				List<IResource> resources = Lists.newArrayList();
				if (ifmlNature == IfmlNature.WEB) {
					resources.addAll(getFolders(project.getFolder("src"),
							WorkspacePredicates.hasName(folderName
									.toLowerCase())));
				}
				return resources;
			}
		} else if (path
				.startsWith(IItem.ResourceType.TEMPLATE.getBindingPathPrefix())
				|| path
						.startsWith(IItem.ResourceType.MOBILE_TEMPLATE
								.getBindingPathPrefix())) {
			if (mainResource instanceof IFile) {
				String folderName = null;
				// The component pattern is tried first because a component template path would
				// also match the generic pattern, with "Components/Grid/Basic" and "comp" as
				// groups.
				Matcher matcher = GENERIC_COMPONENT_TEMPLATE_BINDING_PATTERN
						.matcher(path);
				if (matcher.matches()) {
					// Name is template name then component, e.g. "Basic" + "Grid" = "BasicGrid".
					folderName = matcher.group(2) + matcher.group(1);
				}
				if (folderName == null) {
					matcher = GENERIC_TEMPLATE_BINDING_PATTERN.matcher(path);
					if (matcher.matches()) {
						// Name is the base name followed by the capitalized kind, e.g. "Page" with
						// "list" becomes "Page" then "List".
						folderName = matcher.group(1)
								+ Strings2.capitalize(matcher.group(2));
					}
				}
				if (folderName == null) {
					matcher = GENERIC_SPECIAL_PAGE_BINDING_PATTERN
							.matcher(path);
					if (matcher.matches()) {
						// Special pages add a "Page" suffix after the capitalized kind, e.g.
						// "Main.login.page" looks for a folder named from "Main", "Login" and
						// "Page".
						folderName = matcher.group(1)
								+ Strings2.capitalize(matcher.group(2))
								+ "Page";
					}
				}
				List<IResource> resources = Lists.newArrayList();
				// When no pattern matches, the template still resolves but has no secondary
				// folders.
				if (folderName != null) {
					resources.addAll(getFolders(project, WorkspacePredicates
							.hasName(folderName)));
				}
				IfmlNature nature = IfmlNature.MOBILE;
				return resources;
			}
		}
		return ImmutableList.of();
	}

	private static List<IResource> getFolders(IContainer container,
			Predicate<IResource> predicate) {
		List<IResource> result = Lists.newArrayList();
		// Results accumulate into one shared list across the recursive walk.
		addFolders(container, predicate, result);
		return result;
	}

	/**
	 * Recursively collects the folders below the given container (itself
	 * included) that match the predicate.
	 */
	private static void addFolders(IContainer container,
			Predicate<IResource> predicate, List<IResource> result) {
		// Non-existent containers are skipped before members() is called on them.
		if (!container.exists()) {
			return;
		}
		// The start container joins the result only if it is a folder, so a project passed in is
		// searched but never returned.
		IFolder folder = Objects2.as(container, IFolder.class);
		if (folder != null && predicate.apply(folder)) {
			result.add(folder);
		}
		try {
			// Each child container, folder or otherwise, is searched in turn, giving a depth-first
			// order.
			for (IResource child : container.members()) {
				IContainer childContainer = Objects2.as(child,
						IContainer.class);
				if (childContainer != null) {
					addFolders(childContainer, predicate, result);
				}
			}
		} catch (CoreException e) {
			// Just ignore
		}
	}

	public static ResourceType getResourceType(IResourceBinding self) {
		String path = self.getPath();
		IfmlNature ifmlNature = Preconditions.checkNotNull(IfmlNature
				.getByProject(getProject(self)));
		// Types are tested in declaration order and the first with this nature and a matching
		// prefix decides the result.
		for (ResourceType resType : IItem.ResourceType.values()) {
			if (ResourceType.UNKNOWN != resType
					&& resType.getIfmlNature() == ifmlNature
					&& path.startsWith(resType.getBindingPathPrefix())) {
				// A ".template" path under a component or template prefix maps to the template
				// type of the same platform, and to UNKNOWN under any other prefix.
				if (path.endsWith(".template")) {
					if (ResourceType.COMPONENT == resType
							|| ResourceType.TEMPLATE == resType) {
						return ResourceType.TEMPLATE;
					} else if (ResourceType.MOBILE_COMPONENT == resType
							|| ResourceType.MOBILE_TEMPLATE == resType) {
						return ResourceType.MOBILE_TEMPLATE;
					}
					return ResourceType.UNKNOWN;
				} else {
					return resType;
				}
			}
		}
		return ResourceType.UNKNOWN;
	}

	/**
	 * Get the last visible and installable version of the given item.
	 * 
	 * @return The last installable version or null if none is available.
	 */
	public static IVersion getLastInstallableVersion(IItem self) {
		// Versions qualify only when the running tool version is at least their min version and
		// below their max version.
		String toolVersion = StoreCore.getDefault().getToolVersion();
		List<IVersion> versions = self.getVersionList();
		// Sorting by descending ordinal makes the first qualifying version the newest; the list
		// from getVersionList is sorted in place.
		Collections.sort(versions, new Comparator<IVersion>() {
			public int compare(IVersion v1, IVersion v2) {
				return v2.getOrdinal() - v1.getOrdinal();
			}
		});
		for (IVersion version : versions) {
			if (isVisible(version)
					&& VersionPredicates.minInclusive(version.getMinVersion())
							.apply(toolVersion)
					&& VersionPredicates.maxExclusive(version.getMaxVersion())
							.apply(toolVersion)) {
				return version;
			}
		}
		return null;
	}

	/**
	 * Get the last visible version of the given item.
	 * 
	 * @return The last visible version or null if none is available.
	 */
	public static IVersion getLastVisibleVersion(IItem self) {
		List<IVersion> versions = self.getVersionList();
		// Same newest-first ordering as above, with no tool-version check.
		Collections.sort(versions, new Comparator<IVersion>() {
			public int compare(IVersion v1, IVersion v2) {
				return v2.getOrdinal() - v1.getOrdinal();
			}
		});
		for (IVersion version : versions) {
			if (isVisible(version)) {
				return version;
			}
		}
		return null;
	}

	private static boolean isVisible(IVersion version) {
		// Only versions that are both ENABLED and STABLE count as visible.
		if (version.getStatus() == Status.ENABLED) {
			if (version.getReleaseType() == ReleaseType.STABLE) {
				return true;
			}
		}
		return false;
	}
}
