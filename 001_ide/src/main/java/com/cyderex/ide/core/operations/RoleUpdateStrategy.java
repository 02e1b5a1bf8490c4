/*
 * When a role is about to be deleted, it flags elements that may hold role references for a
 * post-update. Three groups are flagged: elements of each IRolesReference tag whose roles
 * attribute is non-empty, every UserServiceOperation, and all elements of each property holder
 * type with ROLES properties. It edits no roles list itself. The tag names are fetched once from
 * the webml model factory and cached.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IRolesReference;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Class RoleUpdateStrategy
 */
public final class RoleUpdateStrategy extends AbstractWebMLUpdateStrategy<IRole> {
	
	/**
	 * Sorted qualified tag names of IRolesReference implementations; stays null until
	 * getReferencingTags first succeeds.
	 */
	private static String[] REEFERENCING_TAGS;
	
	/**
	 * Example: implementation tags B and A are cached as [A, B]. If no implementation is
	 * registered, it throws IllegalStateException before caching, so the next call tries again.
	 */
	private static String[] getReferencingTags() {
		if (REEFERENCING_TAGS == null) {
			Map<Class<? extends IMFElement>, String> tagsMap = MFRegistry
					.getModelFactory("webml")
					.getImplementationsOf(IRolesReference.class);
			List<String> tags = Lists.newArrayList(tagsMap.values());
			Preconditions.checkState(!tags.isEmpty());
			Collections.sort(tags);
			REEFERENCING_TAGS = tags.toArray(new String[0]);
		}
		return REEFERENCING_TAGS;
	}

	@Override
	public void aboutToDelete(IRole role, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo updaterDebugInfo) {
		IMFRootElement mainElem = updater.getRootElement();
		for (String tag : getReferencingTags()) {
			for (IMFElement elem : mainElem.getElementsByQualifiedName(tag)) {
				String parentRoles = elem.valueOf("@roles");
				// A null or empty roles attribute means the element references no role, so it is
				// not flagged.
				if (!Strings.isNullOrEmpty(parentRoles)) {
					updater.prepareToPostUpdate(elem, getClass(),
							updaterDebugInfo);
				}
			}
		}
		for (IMFElement elem3 : mainElem
				.getElementsByQualifiedName("UserServiceOperation")) {
			// UserServiceOperation elements are flagged without looking at any attribute.
			updater.prepareToPostUpdate(elem3, getClass(), updaterDebugInfo);
		}
		for (String tag : UnitsPlugin
				.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.ROLES)) {
			// The whole result list for each holder type is passed in a single call instead of
			// element by element.
			updater.prepareToPostUpdate(mainElem.getElementsByQualifiedName(tag), getClass(), updaterDebugInfo);
		}
	}
}
