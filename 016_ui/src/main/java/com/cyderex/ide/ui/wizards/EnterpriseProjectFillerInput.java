/*
 * Collects, for one source web project, a plan of which model elements and which element
 * attributes move into which enterprise sub-projects. Callers first register target projects by
 * name, and each registration creates a target info of a fixed nature that records itself under
 * that name. They then place elements or attribute sets into a registered name, and finally read
 * maps grouped by nature. Those maps are computed lazily and cached on first read, and once any
 * element map has been read, further element placement is refused. discardProject undoes one
 * name's registration and hands back its placed elements.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IDestintationInfoFactory.AttributesToMove;
import com.cyderex.ide.core.enterprise.TargetEnterpriseSubProjectInfo;
import com.cyderex.ide.model.IReferencedProject;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.resources.IProject;

final class EnterpriseProjectFillerInput {
	public final IProject srcProject;
	public final IWebProject srcWebProject;
	/**
	 * Attribute sets queued per target by the attribute overload of placeIntoProject; read only
	 * through attributesMaps.
	 */
	private final Map<TargetEnterpriseSubProjectInfo, Set<AttributesToMove>> targetSubProject2attributes = Maps.newHashMap();
	/**
	 * Caches the attribute map per nature id; an entry is computed once on first request and does
	 * not change when later placements alter the underlying map. A null result is stored as an
	 * empty map, because a Guava cache loader may not return null.
	 */
	private final LoadingCache<String, Map<TargetEnterpriseSubProjectInfo, Set<AttributesToMove>>> attributesMaps = CacheBuilder.newBuilder().build(new CacheLoader<String, Map<TargetEnterpriseSubProjectInfo, Set<AttributesToMove>>>() {
		@Override
		public Map<TargetEnterpriseSubProjectInfo, Set<AttributesToMove>> load(String natureId) throws Exception {
			final Map<TargetEnterpriseSubProjectInfo, Set<AttributesToMove>> attributesMap = computeAttributesMap(natureId);
			if (attributesMap != null) {
				return attributesMap;
			} else {
				return Collections.emptyMap();
			}
		}
	});
	/**
	 * Elements placed per target; every registered target gets an entry here, possibly empty.
	 */
	private final Map<TargetEnterpriseSubProjectInfo, Set<IMFElement>> targetSubProject2views = Maps.newHashMap();
	/**
	 * Same lazy per-nature caching for element maps; its size also serves as the flag that
	 * checkPlaceStatus uses to refuse placements once any element map has been read.
	 */
	private final LoadingCache<String, Map<TargetEnterpriseSubProjectInfo, Set<IMFElement>>> elementsMaps = CacheBuilder.newBuilder().build(new CacheLoader<String, Map<TargetEnterpriseSubProjectInfo, Set<IMFElement>>>() {
		@Override
		public Map<TargetEnterpriseSubProjectInfo, Set<IMFElement>> load(String natureId) throws Exception {
			final Map<TargetEnterpriseSubProjectInfo, Set<IMFElement>> elementsMap = computeElementsMap(natureId);
			if (elementsMap != null) {
				return elementsMap;
			} else {
				return Collections.emptyMap();
			}
		}
	});
	/**
	 * Project name to the target infos registered under it; one name can hold several, told apart
	 * by surrounding element name, for example two domain-model targets with different packages.
	 */
	private final Map<String, Set<TargetEnterpriseSubProjectInfo>> targetEnterpriseSubProjectInfoMap = Maps.newHashMap();
	/**
	 * Elements already placed anywhere, so one element cannot go to two targets; discardProject
	 * releases them.
	 */
	private final Set<IMFElement> placedElements = Sets.newHashSet();

	public EnterpriseProjectFillerInput(final IProject srcProject, final IWebProject srcWebProject) {
		this.srcProject = srcProject;
		this.srcWebProject = srcWebProject;
		Preconditions.checkNotNull(srcProject);
		Preconditions.checkNotNull(srcWebProject);
	}

	/**
	 * Returns the live set for the name, creating and storing an empty one if none exists, so even
	 * looking up an unknown name leaves an entry behind.
	 */
	private Set<TargetEnterpriseSubProjectInfo> getTargetEnterpriseSubProjectInfoSet(final String key) {
		Set<TargetEnterpriseSubProjectInfo> set = targetEnterpriseSubProjectInfoMap.get(key);
		if (set == null) {
			set = Sets.newHashSet();
			targetEnterpriseSubProjectInfoMap.put(key, set);
		}
		return set;
	}

	/**
	 * Guards element placement: it fails once an element map has been cached, on null, on the
	 * model root itself, on elements from another model and on elements placed before. The message
	 * argument is an object whose toString builds the label, so the label is only computed when
	 * the check fails. If every check passes, the element is marked as placed.
	 */
	private void checkPlaceStatus(final IMFElement element) {
		Preconditions.checkState(elementsMaps.size() <= 0L, "Map has been already modified");
		Preconditions.checkNotNull(element);
		Preconditions.checkArgument(element.getRootElement() != element);
		Preconditions.checkArgument(element.getRootElement() == srcWebProject);
		Preconditions.checkArgument(!placedElements.contains(element), "Already placed %s", new Object() {
			public String toString() {
				return WebMLElementLabelProvider.INSTANCE.getText(element);
			}});
		placedElements.add(element);
	}

	private Set<IMFElement> getViewsByTargetSubProject(final TargetEnterpriseSubProjectInfo targetProjectInfo) {
		Set<IMFElement> set = targetSubProject2views.get(targetProjectInfo);
		if (set == null) {
			set = Sets.newHashSet();
			targetSubProject2views.put(targetProjectInfo, set);
		}
		return set;
	}

	/**
	 * Removes every target registered under the name, along with its placed elements and queued
	 * attributes, and returns those elements so they can be placed elsewhere. Caches already
	 * computed are left untouched. An unknown name returns an empty set.
	 */
	public Set<IMFElement> discardProject(final String projectName) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(projectName));
		final Set<IMFElement> elements = Sets.newHashSet();
		for (final TargetEnterpriseSubProjectInfo targetProjectInfo : getTargetEnterpriseSubProjectInfoSet(projectName)) {
			final Set<IMFElement> set = getViewsByTargetSubProject(targetProjectInfo);
			elements.addAll(set);
			placedElements.removeAll(set);
			targetSubProject2views.remove(targetProjectInfo);
			targetSubProject2attributes.remove(targetProjectInfo);
		}
		targetEnterpriseSubProjectInfoMap.remove(projectName);
		return elements;
	}

	public void placeIntoProject(final IMFElement child, final String targetProjectName, String surroundingElementName) {
		// An empty surrounding name becomes null so that it matches targets registered without
		// one, such as enterprise, web-model and module targets.
		surroundingElementName = Strings.emptyToNull(surroundingElementName);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(targetProjectName));
		TargetEnterpriseSubProjectInfo targetProjectInfo = null;
		// Picks the target under this name whose surrounding element name is equal; after
		// registerDataModelProject("dm", "pkg"), a call with "dm" and "pkg" matches, while "dm"
		// with "" finds nothing and fails the null check below.
		for (final TargetEnterpriseSubProjectInfo candidate : getTargetEnterpriseSubProjectInfoSet(targetProjectName)) {
			if (Objects.equal(candidate.surroundingElementName, surroundingElementName)) {
				targetProjectInfo = candidate;
				break;
			}
		}
		Preconditions.checkNotNull(targetProjectInfo, "Project not registered %s", targetProjectName);
		// Runs before the nature and owner checks, so the child counts as placed even if this
		// method then throws or returns early.
		checkPlaceStatus(child);
		if (!EnterpriseCore.canBeContainedBy(child, targetProjectInfo.natureId)) {
			throw new RuntimeException(new StringBuilder("Invalid target project nature ")
					.append(targetProjectInfo.natureId)
					.append(" for item <").append(child.getPublicType())
					.append(" id='").append(child.valueOf("@id")).append("' name='").append(child.valueOf("@name"))
					.append("' ... >").toString());
		}
		// An element with no owner project is treated as part of the source project; placing an
		// element into the project it already belongs to does nothing, and logs a warning unless
		// the element is a referenced project.
		IProject ownerProject = EnterpriseCore.retrieveOwnerProject(child);
		if (ownerProject == null) {
			ownerProject = srcProject;
		}
		if (ownerProject != null && ownerProject.equals(targetProjectInfo.project)) {
			if (!(child instanceof IReferencedProject)) {
				Logs.logWarning(new StringBuilder("The given element already belongs to '")
					.append(targetProjectInfo.project)
					.append("' :\n").append(child).toString());
			}
			return;
		}
		getViewsByTargetSubProject(targetProjectInfo).add(child);
	}

	public void registerEnterpriseProject(final String projectName) {
		// The constructor registers the target under the name and throws IllegalStateException if
		// an equal target is already there; the lookup then creates its empty element set.
		getViewsByTargetSubProject(new TargetEnterpriseProjectInfo(projectName));
	}
	
	public void registerDataModelProject(final String projectName, final String targetPackageName) {
		getViewsByTargetSubProject(new TargetDomainModelProjectInfo(projectName, targetPackageName));
	}
	
	public void registerWebModelProject(final String projectName) {
		getViewsByTargetSubProject(new TargetWebModelProjectInfo(projectName));
	}
	
	public void registerModuleProject(final String projectName, final String parentXPath) {
		getViewsByTargetSubProject(new TargetModuleProjectInfo(projectName, parentXPath));
	}

	/**
	 * Computed once per nature id; the first call also blocks any further element placement.
	 */
	public Map<TargetEnterpriseSubProjectInfo, Set<IMFElement>> getElementsMap(final String natureId) {
		return elementsMaps.getUnchecked(natureId);
	}
	
	public Map<TargetEnterpriseSubProjectInfo, Set<AttributesToMove>> getAttributesMap(final String natureId) {
		return attributesMaps.getUnchecked(natureId);
	}
	
	/**
	 * Queues the named attributes of the element for the project; null or empty names make this a
	 * no-op. Unlike the element overload, it checks neither placement status nor nature, and it
	 * takes the first target under the name, which is arbitrary when several are registered. For
	 * an unregistered name the iterator throws, which is logged before the null check fails.
	 */
	public void placeIntoProject(final IMFElement element, final Set<String> attributeNames, final String targetProjectName) {
		if(attributeNames == null || attributeNames.isEmpty()){
			return;
		}
		TargetEnterpriseSubProjectInfo targetProjectInfo = null;
		try {
			targetProjectInfo = getTargetEnterpriseSubProjectInfoSet(targetProjectName).iterator().next();
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		Preconditions.checkNotNull(targetProjectInfo, "Project not registered %s", targetProjectName);
		
		AttributesToMove attributesToMove = new AttributesToMove(element, attributeNames);
		Set<AttributesToMove> set = targetSubProject2attributes.get(targetProjectInfo);
		if (set == null) {
			set = Sets.newHashSet();
			targetSubProject2attributes.put(targetProjectInfo, set);
		}
		set.add(attributesToMove);
	}

	/**
	 * Keeps the non-empty element sets whose target has the given nature; the returned map is
	 * read-only but holds the same set instances as targetSubProject2views.
	 */
	private Map<TargetEnterpriseSubProjectInfo, Set<IMFElement>> computeElementsMap(final String natureId) {
		Preconditions.checkNotNull(natureId);
		final Map<TargetEnterpriseSubProjectInfo, Set<IMFElement>> map = Maps.newHashMap();
		for (Entry<TargetEnterpriseSubProjectInfo, Set<IMFElement>> entry : targetSubProject2views.entrySet()) {
			final TargetEnterpriseSubProjectInfo targetSubProjectInfo = entry.getKey();
			final Set<IMFElement> elements = entry.getValue();
			if (targetSubProjectInfo != null && elements != null && !elements.isEmpty()) {
				if (natureId.equals(targetSubProjectInfo.natureId)) {
					map.put(targetSubProjectInfo, elements);
				}
			}
		}
		return Collections.unmodifiableMap(map);
	}
	
	private Map<TargetEnterpriseSubProjectInfo, Set<AttributesToMove>> computeAttributesMap(final String natureId) {
		Preconditions.checkNotNull(natureId);
		final Map<TargetEnterpriseSubProjectInfo, Set<AttributesToMove>> map = Maps.newHashMap();
		for (Entry<TargetEnterpriseSubProjectInfo, Set<AttributesToMove>> entry : targetSubProject2attributes.entrySet()) {
			final TargetEnterpriseSubProjectInfo targetSubProjectInfo = entry.getKey();
			final Set<AttributesToMove> attributes = entry.getValue();
			if (targetSubProjectInfo != null && attributes != null && !attributes.isEmpty()) {
				if (natureId.equals(targetSubProjectInfo.natureId)) {
					map.put(targetSubProjectInfo, attributes);
				}
			}
		}
		return Collections.unmodifiableMap(map);
	}
	
	/**
	 * Inner class, so that each new target records itself in the enclosing input's name map while
	 * it is constructed; creating one is the act of registration.
	 */
	private abstract class AbstractTargetEnterpriseSubProjectInfo extends TargetEnterpriseSubProjectInfo {
		protected AbstractTargetEnterpriseSubProjectInfo(final String projectName,
			final String natureId, final String surroundingElementName, final String parentXPath) {
			super(projectName, natureId, surroundingElementName, parentXPath);
			Preconditions.checkArgument(!Strings.isNullOrEmpty(projectName));
			if (getTargetEnterpriseSubProjectInfoSet(projectName).contains(this)) {
				throw new IllegalStateException();
			}
			getTargetEnterpriseSubProjectInfoSet(projectName).add(this);
		}
	}

	private final class TargetEnterpriseProjectInfo extends AbstractTargetEnterpriseSubProjectInfo {
		public TargetEnterpriseProjectInfo(final String projectName) {
			super(projectName, "com.cyderex.ide.EnterpriseNature", null, null);
		}
	}

	private final class TargetDomainModelProjectInfo extends AbstractTargetEnterpriseSubProjectInfo {
		public TargetDomainModelProjectInfo(final String projectName, final String targetPackageName) {
			super(projectName, "com.cyderex.ide.DataModelNature", targetPackageName, null);
		}
	}

	private final class TargetWebModelProjectInfo extends AbstractTargetEnterpriseSubProjectInfo {
		public TargetWebModelProjectInfo(final String projectName) {
			super(projectName, "com.cyderex.ide.WebModelNature", null, null);
		}
	}

	private final class TargetModuleProjectInfo extends AbstractTargetEnterpriseSubProjectInfo {
		public TargetModuleProjectInfo(final String projectName, final String parentXPath) {
			super(projectName, "com.cyderex.ide.ModuleNature", null, parentXPath);
		}
	}
}
