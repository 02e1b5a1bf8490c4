/*
 * When a running profile is about to be deleted, it flags elements for a post-update. Only
 * elements of each IRunningProfilesReference tag whose runningProfiles attribute is non-empty are
 * flagged. The tag names are read once from the webml model factory, sorted, and cached in a
 * static array.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IRunningProfilesReference;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Class RunningProfileUpdateStrategy
 */
public final class RunningProfileUpdateStrategy extends AbstractWebMLUpdateStrategy<IRunningProfile> {
	
	/**
	 * Null until the first successful getReferencingTags call; after that it holds the sorted tag
	 * names.
	 */
	private static String[] REEFERENCING_TAGS;
	
	/**
	 * If no implementation is registered, it throws IllegalStateException and caches nothing, so a
	 * later call retries the lookup.
	 */
	private static String[] getReferencingTags() {
		if (REEFERENCING_TAGS == null) {
			Map<Class<? extends IMFElement>, String> tagsMap = MFRegistry
					.getModelFactory("webml")
					.getImplementationsOf(IRunningProfilesReference.class);
			List<String> tags = Lists.newArrayList(tagsMap.values());
			Preconditions.checkState(!tags.isEmpty());
			Collections.sort(tags);
			REEFERENCING_TAGS = tags.toArray(new String[0]);
		}
		return REEFERENCING_TAGS;
	}
	
	@Override
	public void aboutToDelete(IRunningProfile delRef, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo updaterDebugInfo) {
		IMFRootElement mainElem = updater.getRootElement();
		for (String tag : getReferencingTags()) {
			for (IMFElement elem : mainElem.getElementsByQualifiedName(tag)) {
				String rProfiles = elem.valueOf("@runningProfiles");
				// Elements whose runningProfiles is null or empty reference no profile and are
				// skipped.
				if (!Strings.isNullOrEmpty(rProfiles)) {
					updater.prepareToPostUpdate(elem, getClass(), updaterDebugInfo);
				}
			}
		}
	}
}
