/*
 * Builds the merge choices for an import: each item wraps one importing element, records the
 * candidate targets offered for it, and keeps the target name and promotion flag that the wizard
 * edits. createMergingItems walks the importing elements and removes or restricts those whose id
 * is in the helper's unchangeable set. It asks the finder for candidates and leaves building each
 * item to the wizard context. An item's id lookup and warning are computed from its current target
 * name and promotion flag, so they change after either setter is called.
 */
package com.cyderex.ide.ui.wizards;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.google.common.base.Strings.nullToEmpty;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static com.google.common.collect.Sets.newHashSet;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.enterprise.SimilarElement;
import com.cyderex.ide.core.enterprise.SimilarElementFinder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MergingItems {

	public static abstract class AbstractMergingItem {

		public final IMFElement importingElement;
		
		public final String importingElementId;
		
		public final String[] availableNames;

		public final Map<String, String> fNames2ids;

		private final Set<String> similarNames;

		protected AbstractMergingItem(final IMFElement importingElement, final Collection<SimilarElement> availableTargets) {
			
			this.importingElement = importingElement;
			// Null is rejected here, before valueOf is called on the element; an element without a
			// non-empty id fails on the next check with IllegalStateException.
			checkNotNull(importingElement);
			
			importingElementId = importingElement.valueOf("@id");
			checkState(!isNullOrEmpty(importingElementId));
			
			// A null candidate collection is treated as empty, so the item then offers only the
			// empty name.
			final Collection<SimilarElement> availableTargets2 = availableTargets != null ? availableTargets : Sets.<SimilarElement>newHashSet();
			
			final Map<String, String> names2ids_ = newHashMap();
			// The empty name maps to the empty id, so "no target" resolves in getTargetElementId
			// and sorts first, e.g. labels {"B", "A"} give availableNames ["", "A", "B"].
			names2ids_.put("", "");
			
			final Set<String> similarNamesTemp = newHashSet();
			for (final SimilarElement item : availableTargets2) {
				// When two candidates share a label, the one iterated later overwrites the earlier
				// id.
				names2ids_.put(item.label, item.id);
				if (item.isSimilar) {
					similarNamesTemp.add(item.label);
				}
			}
			
			similarNames = Collections.unmodifiableSet(similarNamesTemp);
			
			fNames2ids = Collections.unmodifiableMap(names2ids_);
			
			final List<String> names = newArrayList(fNames2ids.keySet());
			Collections.sort(names);
			availableNames = names.toArray(new String[0]);
			
		}
		
		private final boolean isSimilar(final String name) {
			return similarNames.contains(name);
		}
		
		private boolean isPromoted;
		
		public final boolean isPromoted() {
			return isPromoted;
		}
		
		public void setPromoted(final boolean isPromoted) {
			this.isPromoted = isPromoted;
		}

		private String targetElementName;
		
		public final String getTargetElementName() {
			// An unset name reads as the empty string, which always has an entry in fNames2ids.
			return nullToEmpty(targetElementName);
		}
			
		public final String getTargetElementId() {
			// A name that is not one of the candidate labels has no entry, so checkNotNull throws
			// NullPointerException with the name in its message.
			final String targetId = fNames2ids.get(getTargetElementName());
			checkNotNull(targetId, "Invalid target element name %s", getTargetElementName());
			return targetId;
		}
		
		public final void setTargetElementName(final String targetElementName) {
			this.targetElementName = targetElementName;
		}
		
		@Override
		public final String toString() {
			return new StringBuilder(getClass().getSimpleName())
					.append(" ")
					.append(importingElement.getQName().getQualifiedName())
					.append(" ")
					.append(importingElement.valueOf("@name"))
					.append(" [")
					.append(importingElement.valueOf("@id"))
					.append("] tgx=").append(isPromoted() ? "global" : "local")
					.append(nullToEmpty(getTargetElementName()).isEmpty() ? "" : new StringBuilder()
							.append(" merging with ")
							.append(getTargetElementName())
							.append(" [")
							.append(getTargetElementId())
							.append("]")
							.toString()
					)
					.toString();
		}
		
		/*
		 * warnings
		 * 
		 * show a warning if promoted is on and similar compatible is off
		 */
		
		public String getWarningMessage() {
			
			// No warning is given unless the item is promoted, has a target, and that target's
			// label was not flagged similar; e.g. promoted with target "X" outside similarNames
			// yields the text below.
			if (!isPromoted()) {
				return null;
			}
			
			final String targetElementName = getTargetElementName();
			if (isNullOrEmpty(targetElementName)) {
				return null;
			}

			if (isSimilar(targetElementName)) {
				return null;
			}
			
			return "Warning: the elements are not fully compatible.";
		}
	}

	/**
	 * A null or empty input returns null rather than an empty set, and the result is a HashSet, so
	 * input order is lost.
	 */
	static Set<AbstractMergingItem> createMergingItems(final List<? extends IMFElement> importingElements, final boolean canBePromote, final SimilarElementFinder similarElementFinder, final Set<String> allUsedIds) {
		
		if (importingElements == null || importingElements.isEmpty()) {
			return null;
		}
		
		checkNotNull(similarElementFinder);
		
		final Set<AbstractMergingItem> list = newHashSet();
		
		for (final IMFElement importingElement : importingElements) {
			final String importingElementId = importingElement.valueOf("@id");
			boolean canBePromoteItem = canBePromote;
			if (WebMLElementHelper.getUnchangeableIds().contains(importingElementId)) {
				// An unchangeable id already in allUsedIds is skipped with no item; otherwise it
				// keeps an item that can never be promoted.
				if (allUsedIds == null || !allUsedIds.contains(importingElementId)) {
					canBePromoteItem = false;
				} else {
					continue;
				}
			}
			
			final Collection<SimilarElement> availableTargets = similarElementFinder.getSimilarElements(importingElement);
			list.add(WebToEnterpriseImportProjectWizardContext.getMergingItem(importingElement, availableTargets, canBePromoteItem));
		}
		
		return list;
	}

}
