/*
 * Base for node handlers whose text refers to ids through values derived from a context object
 * rather than the ids themselves. createInitialInfo builds that context per node, or null when the
 * document has no registered input. getReferences computes and caches the list of possible values
 * the first time it sees a context. computeValueForChangedReferences recomputes the list and swaps
 * each old value for the entry at the same index in the new list. The cache keyed by context links
 * the two phases, so getReferences must run for a context before its value is rewritten.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.transform.DefaultNodeHandler;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.commons.dom4j.transform.NodeInitializer;
import com.cyderex.commons.dom4j.transform.ReferenceType;
import com.cyderex.commons.dom4j.transform.Token;
import com.cyderex.commons.dom4j.transform.TokenDelta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Node;

abstract class AbstractDirtyRefNodeHandler extends DefaultNodeHandler implements
		NodeInitializer {

	private final InputRegistry inputRegistry;

	/**
	 * Values computed before a change, keyed by initial info; the keys' equals and hashCode decide
	 * which nodes share an entry.
	 */
	private final Map<Object, List<String>> initialPossibleDirtyValues = Maps.newHashMap();

	protected AbstractDirtyRefNodeHandler(InputRegistry inputProvider) {
		inputRegistry = Preconditions.checkNotNull(inputProvider);
	}

	public final Object createInitialInfo(Node node) {
		Input input = inputRegistry.getInputByDocument(node.getDocument());
		if (input != null) {
			return createComputeContext(node, input);
		}
		return null;
	}

	protected abstract Object createComputeContext(Node node, Input input);

	public Set<Token> getReferences(NodeContext node) {
		Object info = node.getInitialInfo();
		if (info == null)
			return ImmutableSet.of();
		// Only the first computation per context is kept, so this entry stays the pre-change
		// baseline that is later compared with the recomputed list.
		if (!initialPossibleDirtyValues.containsKey(info)) {
			initialPossibleDirtyValues.put(info, computePossibleDirtyValues(info));
		}
		Set<Token> result = Sets.newHashSet();
		for (SplitMatcher.Match match : getDirtyValues(node)) {
			if (!isValidDrityValue(node, match))
				continue;
			String dirtyValue = match.get();
			// A token found in the value counts unless the character just before the match is '#';
			// a match at index 0 is always accepted. For example, in 'a#x1' a match of 'x1' at
			// index 2 is skipped.
			for (NodeContext.TokenMatch m : node.findAvailableTokens(IdType.ID, dirtyValue)) {
				if ((m.getBeginIndex() == 0)
						|| (dirtyValue.charAt(m.getBeginIndex() - 1) != '#')) {
					result.add(m.getToken());
				}
			}
		}
		return result;
	}

	public ReferenceType getReferencesType(NodeContext node) {
		return ReferenceType.INDICATIVE;
	}
	
	@Override
	public String computeValueForChangedReferences(NodeContext node,
			TokenDelta delta) {
		Object info = node.getInitialInfo();
		if (info == null) {
			// We didn't find any reference.
			return node.getValue();
		}
		StringBuilder newValue = new StringBuilder(node.getValue());
		List<String> oldIds = initialPossibleDirtyValues.get(info);
		// Fails when getReferences never cached a list for this context.
		Preconditions.checkState(oldIds != null, "Referenced ids must be computed at least once");
		List<String> newIds = computePossibleDirtyValues(info);
		// Sanity check
		if (oldIds.size() != newIds.size()) {
			throw new RuntimeException(String.format("The number of possible values for %s has changed", node));
		}
		// offset holds how far earlier replacements have shifted the builder from the original
		// match positions. Replacing 'ab' at 0..2 with 'abcd' makes offset 2, so a later match at
		// 5..7 is edited at 7..9.
		int offset = 0;
		for (SplitMatcher.Match match : getDirtyValues(node)) {
			if (!isValidDrityValue(node, match))
				continue;
			String oldDirtyValue = match.get();
			int start = match.start();
			int end = match.end();
			// Mapping is positional: the old value's index in the old list selects its
			// replacement, and values absent from the old list are left as they are.
			int index = oldIds.indexOf(oldDirtyValue);
			if (index >= 0) {
				String changed = newIds.get(index);
				newValue.delete(offset + start, offset + end);
				newValue.insert(offset + start, changed);
				offset += changed.length() - (end-start);
			}
		}
		return newValue.toString();
	}

	protected abstract Iterable<SplitMatcher.Match> getDirtyValues(NodeContext node);

	protected boolean isValidDrityValue(NodeContext node, SplitMatcher.Match dirtyValue) {
		return true;
	}

	protected abstract List<String> computePossibleDirtyValues(Object initialInfo);
	
	public int getReferenceChangeDelay(NodeContext node) {
		return 1;
	}
	
}
