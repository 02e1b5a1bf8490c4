/*
 * Ranks and filters store items against either a free-text query or an exact item id, and counts
 * types and tags over the items that remain. search() stores a snapshot of all items, scores each
 * item and removes the ones that score zero from the caller's list. It then rebuilds the type and
 * tag counts and calls refreshInstallations(), which collects bindings from workspace projects and
 * notifies listeners. The synchronized getters read this shared state, and getFilteredItems sorts
 * by a category comparator, using the search score as a tie-breaker with higher scores first.
 */
package com.cyderex.ide.store.ui.editors;

import static com.google.common.base.Objects.firstNonNull;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.base.ListenerList;
import com.cyderex.commons.base.Objects2;
import com.cyderex.ide.store.core.StoreCore;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IItem.ResourceType;
import com.cyderex.ide.store.core.model.IResourceBinding;
import com.cyderex.ide.store.core.model.IStoreMapping;
import com.cyderex.ide.store.core.model.IVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

final class SearchEngine {
	/**
	 * Runs of letters, digits and underscores, so punctuation and whitespace split text into
	 * words.
	 */
	private static final Pattern WORD_PATTERN = Pattern.compile("\\w+");
	private List<IItem> allItems;
	private List<IItem> filteredItems;
	private List<IItem> installedItems;
	/**
	 * Keyed by item identity, not equals; empty when no filter applies, so every item then sorts
	 * with score 0.
	 */
	private Map<IItem, Double> searchScores;
	private Map<ResourceType, Integer> typeCounts;
	private Map<String, Integer> tagCounts;
	/**
	 * One key per store name and item id, holding every binding to it, such as one per workspace
	 * project.
	 */
	private Multimap<Installation, IResourceBinding> installations;
	
	/**
	 * Starts every field empty so the getters work before the first search.
	 */
	SearchEngine() {
		allItems = ImmutableList.of();
		filteredItems = ImmutableList.of();
		installedItems = ImmutableList.of();
		searchScores = Collections.emptyMap();
		typeCounts = Collections.emptyMap();
		tagCounts = Collections.emptyMap();
		installations = HashMultimap.create();
	}
	
	/**
	 * Holds either query text or an exact id; nulls become empty strings, and an exact-id filter
	 * is always case-sensitive.
	 */
	static final class SearchFilter {
		private final String exactItemId;
		private final String genericText;
		private final boolean caseSensitive;
		
		public SearchFilter(String genericText, boolean caseSensitive) {
			this(null, genericText, caseSensitive);
		}
		public SearchFilter(String exactItemId) {
			this(exactItemId, null, true);
		}
		private SearchFilter(String exactItemId, String genericText, boolean caseSensitive) {
			this.exactItemId = Strings.nullToEmpty(exactItemId);
			this.genericText = Strings.nullToEmpty(genericText);
			this.caseSensitive = caseSensitive;
		}
	}
	
	synchronized void search(List<IItem> items, SearchFilter searchFilter) {
		// Copied before the pruning below, so allItems keeps every item while items shrinks to the
		// matches.
		allItems = ImmutableList.copyOf(items);
		if (searchFilter != null && !Strings.isNullOrEmpty(searchFilter.genericText)) {
			String text = searchFilter.genericText;
			boolean caseSensitive = searchFilter.caseSensitive;
			if (!caseSensitive) {
				// The query is lowercased here; computeTextScore lowercases each text word to
				// match.
				text = text.toLowerCase();
			}
			Set<String> searchTerms = Sets.newHashSet(extractWords(text));
			Set<String> tagSearchTerms = Sets.newHashSet(searchTerms);
			if (searchTerms.size() > 1) {
				// A multi-word query is also kept whole for tags, so a tag equal to the full
				// phrase counts as a match.
				tagSearchTerms.add(text);
			}
			searchScores = Maps.newIdentityHashMap();
			for (Iterator<IItem> itemIter = items.iterator(); itemIter.hasNext();) {
				IItem item = itemIter.next();
				double score = 0;
				// Weights: name 3, description 1, tags 1.5; e.g. query "json" exactly matching one
				// name word adds 3.
				score += 3 * computeTextScore(item.getName(), searchTerms, !caseSensitive, true);
				score += 1 * computeTextScore(item.getDescriptionText(), searchTerms, !caseSensitive, true);
				// Tags are compared whole, not split into words, and get no partial matching.
				score += 1.5 * computeTextScore(item.getTagSet(), tagSearchTerms, !caseSensitive, false);
				if (score > 0) {
					searchScores.put(item, score);
				} else {
					// This removes from the caller's list, so that list must support removal
					// whenever a filter is active.
					itemIter.remove();
				}
			}
		} else if (searchFilter != null && !Strings.isNullOrEmpty(searchFilter.exactItemId)) {
			searchScores = Maps.newIdentityHashMap();
			for (Iterator<IItem> itemIter = items.iterator(); itemIter.hasNext();) {
				IItem item = itemIter.next();
				// Compared as decimal strings, so "042" does not match id 42.
				if (searchFilter.exactItemId.equals(Integer.toString(item.getId()))) {
					searchScores.put(item, 1d);
				} else {
					itemIter.remove();
				}
			}
		} else {
			searchScores = Collections.emptyMap();
		}
		// Counts cover only the items left after filtering, so they describe the current result.
		typeCounts = Maps.newHashMap();
		tagCounts = Maps.newHashMap();
		for (IItem item : items) {
			Integer typeCount = typeCounts.get(item.getResourceType());
			if (typeCount == null) {
				typeCount = 0;
			}
			typeCounts.put(item.getResourceType(), typeCount + 1);
			for (String tag : item.getTagSet()) {
				Integer tagCount = tagCounts.get(tag);
				if (tagCount == null) {
					tagCount = 0;
				}
				tagCounts.put(tag, tagCount + 1);
			}
		}
		// Needs allItems already replaced above, since installed items are picked from it.
		refreshInstallations();
		filteredItems = ImmutableList.copyOf(items);
		// Published as immutable copies so callers of getTags cannot change the counts.
		typeCounts = ImmutableMap.copyOf(typeCounts);
		tagCounts = ImmutableMap.copyOf(tagCounts);
	}
	/**
	 * Rebuilds from every workspace project and skips projects with no mapping; listeners are
	 * called while the monitor is held.
	 */
	synchronized void refreshInstallations() {
		installations = HashMultimap.create();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			IStoreMapping mapping = StoreCore.getDefault().getMapping(project);
			if (mapping != null) {
				for (IResourceBinding binding : mapping.getResourceBindingList()) {
					installations.put(Installation.of(binding), binding);
				}
			}
		}
		installedItems = Lists.newArrayList();
		for (IItem item : allItems) {
			if (installations.containsKey(Installation.of(item))) {
				installedItems.add(item);
			}
		}
		installedItems = ImmutableList.copyOf(installedItems);
		for (Listener listener : listeners) {
			listener.installationChanged();
		}
	}
	
	synchronized int getFilteredItemCount() {
		return filteredItems.size();
	}
	synchronized int getInstallationCount(IItem item) {
		// Multimap.get gives an empty collection for an unknown key, so this returns 0 rather than
		// failing.
		return installations.get(Installation.of(item)).size();
	}
	/**
	 * True when any binding points to a version with a lower ordinal than the last installable
	 * one; e.g. a binding at ordinal 2 with last ordinal 3 returns true, while bindings to unknown
	 * version ids are ignored.
	 */
	synchronized boolean isUpdateRequired(IItem item) {
		IVersion lastVersion = item.getLastInstallableVersion();
		if (lastVersion == null) {
			return false;
		}
		int lastOrdinal = lastVersion.getOrdinal();
		Map<Integer, Integer> ordinals = Maps.newHashMap();
		for (IVersion version : item.getVersionList()) {
			ordinals.put(version.getId(), version.getOrdinal());
		}
		for (IResourceBinding binding : installations.get(Installation.of(item))) {
			Integer ordinal = ordinals.get(binding.getVersionId());
			if (ordinal != null && ordinal < lastOrdinal) {
				return true;
			}
		}
		return false;
	}
	synchronized Set<IResourceBinding> getBindings(IItem item) {
		return ImmutableSet.copyOf(installations.get(Installation.of(item)));
	}
	/**
	 * Sums tag occurrences, not distinct tags: one item with three tags adds three.
	 */
	synchronized int getTagCount() {
		int count = 0;
		for (Entry<String, Integer> tag : getTags()) {
			count += tag.getValue();
		}
		return count;
	}

	/**
	 * INSTALLED ignores the types, tags and search filters and lists installed items from the full
	 * snapshot; the result is a new mutable list.
	 */
	synchronized List<IItem> getFilteredItems(SearchCategory category, Set<ResourceType> types, Set<String> tags) {
		List<IItem> result = null;
		if (category == SearchCategory.INSTALLED) {
			result = Lists.newArrayList(installedItems);
		} else {
			result = Lists.newArrayList(filteredItems);
			if (!types.isEmpty() || !tags.isEmpty()) {
				for (Iterator<IItem> i = result.iterator(); i.hasNext();) {
					IItem item = i.next();
					if (!matches(item, types, tags)) {
						i.remove();
					}
				}
			}
		}
		Collections.sort(result, new ItemComparator(category));
		return result;
	}
	synchronized List<IItem> getItems() {
		return allItems;
	}
	
	/**
	 * Both constraints must hold, a tag match needs only one shared tag, and an empty set places
	 * no constraint.
	 */
	private boolean matches(IItem item, Set<ResourceType> types, Set<String> tags) {
		if (!types.isEmpty() && !types.contains(item.getResourceType())) {
			return false; 
		} 
		if (!tags.isEmpty() && Collections.disjoint(tags, item.getTagSet())) {
			return false;
		}
		return true;
	}
	synchronized int getTypeCount(ResourceType type) {
		// Types that no remaining item has give 0.
		return firstNonNull(typeCounts.get(type), 0);
	}
	synchronized Iterable<Entry<String, Integer>> getTags() {
		return tagCounts.entrySet();
	}
	
	private double computeTextScore(String text, Set<String> searchTerms, boolean allLowerCase, boolean partialMatches) {
		return computeTextScore(extractWords(text), searchTerms, allLowerCase, partialMatches);
	}
	/**
	 * An exact match adds 1 and skips partial scoring; otherwise each term found inside the word
	 * adds (len-index)/len * termLen/len, using only its first occurrence, e.g. "pars" in "parser"
	 * adds 6/6*4/6 ≈ 0.67 and "ser" adds 3/6*3/6 = 0.25.
	 */
	private static double computeTextScore(Collection<String> textWords, Set<String> searchTerms, boolean allLowerCase, boolean partialMatches) {
		double score = 0;
		for (String word : textWords) {
			if (allLowerCase) {
				word = word.toLowerCase();
			}
			if (searchTerms.contains(word)) {
				score += 1;
			} else if(partialMatches) {
				// partial matches weigh more when they start earlier and cover more of the word
				double wordLen = word.length();
				for (String searchTerm : searchTerms) {
					int index = word.indexOf(searchTerm);
					if (index >= 0) {
						score += (wordLen - index)/wordLen * (searchTerm.length()/wordLen);
					}
				}
			}
		}
		return score;
	}
	private static List<String> extractWords(String s) {
		List<String> words = new ArrayList<>();
		Matcher m = WORD_PATTERN.matcher(s);
		while (m.find()) {
			words.add(m.group());
		}
		return words;
	}
	void addListener(Listener listener) {
		listeners.add(listener);
	}
	void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	/**
	 * Forwards an item change to every registered listener, outside the monitor.
	 */
	void updated(IItem item) {
		for (Listener listener : listeners) {
			listener.itemUpdated(item);
		}
	}
	static interface Listener {
		void itemUpdated(IItem item);
		void installationChanged();
	}
	private ListenerList<Listener> listeners = new ListenerList<>();
		
	/** Identifies an installed item by its store name and item id. */
	private static final class Installation {
		private final ImmutablePair<String, Integer> key;
		Installation(String store, int itemId) {
			key = ImmutablePair.of(store, itemId);
		}
		/**
		 * Bindings are keyed by their store string and items by their parent store's name, so both
		 * must agree for an item to count as installed.
		 */
		static Installation of(IResourceBinding binding) {
			return new Installation(binding.getStore(), binding.getItemId());
		}
		static Installation of(IItem item) {
			return new Installation(item.getParentStore().getName(), item.getId());
		}
		/**
		 * Equality and hashCode both rest on the store/id pair, which lets instances built
		 * separately find the same multimap entry.
		 */
		@Override
		public boolean equals(Object obj) {
			Installation other = Objects2.as(obj, Installation.class);
			if (other != null) {
				return key.equals(other.key);
			}
			return false;
		}
		@Override
		public int hashCode() {
			return key.hashCode();
		}
	}
	
	/**
	 * Inner class so it can read searchScores; category order wins, then higher score first, with
	 * unscored items treated as 0.
	 */
	private final class ItemComparator implements Comparator<IItem> {
		private Comparator<IItem> categoryComparator;
		ItemComparator(SearchCategory category) {
			this.categoryComparator = category.getItemComparator();
		}
		@Override
		public int compare(IItem o1, IItem o2) {
			if (categoryComparator != null) {
				int cmp = categoryComparator.compare(o1, o2);
				if (cmp != 0) {
					return cmp;
				}
			}
			Double s1 = searchScores.get(o1);
			Double s2 = searchScores.get(o2);
			double diff = firstNonNull(s2, 0d) - firstNonNull(s1, 0d);
			// E.g. s1=2.5, s2=1 gives diff -1.5 and returns -1, so the higher-scoring o1 sorts
			// first.
			return diff == 0 ? 0 : diff < 0 ? -1 : 1;
		}
	}
}
