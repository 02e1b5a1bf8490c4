/*
 * Holds a model's XPath keys as a fixed list and picks out those that match an element.
 */
package com.cyderex.commons.mf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The keys of a model.
 */
public final class XPathKeySet {

	/**
	 * Returned by MFRegistry.getKeySet for models that registered no keys.
	 */
	static final XPathKeySet EMPTY = new XPathKeySet(Collections.<XPathKey>emptyList());

	private final List<XPathKey> keys;

	public XPathKeySet(Collection<XPathKey> keys) {
		// Copied, so later changes to the caller's collection do not reach the set.
		this.keys = Collections.unmodifiableList(new ArrayList<XPathKey>(keys));
	}

	public List<XPathKey> getKeys() {
		return keys;
	}

	public List<XPathKey> getKeysFor(IMFElement elem, String qualifiedName) {
		// A new list on each call, in key order.
		List<XPathKey> result = new ArrayList<XPathKey>();
		for (XPathKey key : keys) {
			if (key.matches(elem, qualifiedName)) {
				result.add(key);
			}
		}
		return result;
	}
}
