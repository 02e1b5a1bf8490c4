package com.cyderex.commons.dom4j.transform;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** How the tokens a node refers to have changed: added, removed, or given a new value. */
public final class TokenDelta {

	private final Set<Token> added;

	private final Set<Token> removed;

	private final Map<Token, String> changed;

	public TokenDelta(Set<Token> added, Set<Token> removed, Map<Token, String> changed) {
		this.added = Collections.unmodifiableSet(new LinkedHashSet<Token>(added));
		this.removed = Collections.unmodifiableSet(new LinkedHashSet<Token>(removed));
		this.changed = Collections.unmodifiableMap(new LinkedHashMap<Token, String>(changed));
	}

	public Set<Token> getAdded() {
		return added;
	}

	public Set<Token> getRemoved() {
		return removed;
	}

	/** The old tokens with their new values. */
	public Map<Token, String> getChanged() {
		return changed;
	}

	public boolean isEmpty() {
		return added.isEmpty() && removed.isEmpty() && changed.isEmpty();
	}

	@Override
	public String toString() {
		return "TokenDelta[added=" + added + ", removed=" + removed + ", changed=" + changed + "]";
	}
}
