/*
 * Fixed lookup from element tag to a shared `IAffectedElementsFinder`, built once in the static
 * initializer and made unmodifiable. It covers web project, domain model, site view and module
 * view tags. `getByTag` throws `NullPointerException` with the tag in its message when no finder
 * is registered, and `AbstractViewProject` relies on this for each of its view names.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

final class AffectedElementsFinders {

	private static final Map<String, IAffectedElementsFinder> AFFECTED_ELEMENTS_FINDER_BY_TAG;

	static {
		Map<String, IAffectedElementsFinder> map = Maps.newHashMap();
		map.put("WebProject", new EnterpriseProject.AffectedElementsFinder());
		map.put("DomainModel", new DomainModelProject.AffectedElementsFinder());
		map.put("SiteView", new WebModelProject.AffectedElementsFinder());
		map.put("ModuleView", new ModuleProject.AffectedElementsFinder());
		AFFECTED_ELEMENTS_FINDER_BY_TAG = Collections.unmodifiableMap(map);
	}
	
	@Nonnull
	public static final IAffectedElementsFinder getByTag(@Nonnull String tag) {
		IAffectedElementsFinder finder = AFFECTED_ELEMENTS_FINDER_BY_TAG.get(tag);
		Preconditions.checkNotNull(finder, "Missing elements finder for tag %s", tag);
		return finder;
	}
	
	/**
	 * Private, so the class is used only through its static lookup.
	 */
	private AffectedElementsFinders() {
		
	}
}
