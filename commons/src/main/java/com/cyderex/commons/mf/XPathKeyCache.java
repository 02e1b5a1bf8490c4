package com.cyderex.commons.mf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The values of the keys of a key set for the elements registered in it (one cache per root
 * element).
 */
public final class XPathKeyCache {

	private final XPathKeySet keySet;

	/** key name -> value -> elements */
	private final Map<String, Map<String, Set<IMFElement>>> index = new HashMap<String, Map<String, Set<IMFElement>>>();

	/** element -> the (key, value) pairs it is registered under */
	private final Map<IMFElement, List<String[]>> entries = new IdentityHashMap<IMFElement, List<String[]>>();

	public XPathKeyCache(XPathKeySet keySet) {
		this.keySet = keySet;
	}

	public void register(IMFElement elem, String qualifiedName) {
		unregister(elem);
		List<XPathKey> keys = keySet.getKeysFor(elem, qualifiedName);
		if (keys.isEmpty()) {
			return;
		}
		List<String[]> elemEntries = new ArrayList<String[]>();
		for (XPathKey key : keys) {
			String value = elem.valueOf(key.getUse());
			Map<String, Set<IMFElement>> byValue = index.get(key.getName());
			if (byValue == null) {
				byValue = new HashMap<String, Set<IMFElement>>();
				index.put(key.getName(), byValue);
			}
			Set<IMFElement> elems = byValue.get(value);
			if (elems == null) {
				elems = new LinkedHashSet<IMFElement>();
				byValue.put(value, elems);
			}
			elems.add(elem);
			elemEntries.add(new String[] { key.getName(), value });
		}
		entries.put(elem, elemEntries);
	}

	public void unregister(IMFElement elem) {
		List<String[]> elemEntries = entries.remove(elem);
		if (elemEntries == null) {
			return;
		}
		for (String[] entry : elemEntries) {
			Map<String, Set<IMFElement>> byValue = index.get(entry[0]);
			Set<IMFElement> elems = byValue != null ? byValue.get(entry[1]) : null;
			if (elems != null) {
				elems.remove(elem);
				if (elems.isEmpty()) {
					byValue.remove(entry[1]);
				}
			}
		}
	}

	/**
	 * @return whether a change of the attribute changes a key value of the element.
	 */
	public boolean affectKeys(String attributeQName, IMFElement elem) {
		for (XPathKey key : keySet.getKeysFor(elem, elem.getQualifiedName())) {
			if (key.isAffectedBy(attributeQName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the elements whose key value is the given one (empty if none).
	 */
	public Collection<IMFElement> get(String name, String value) {
		Map<String, Set<IMFElement>> byValue = index.get(name);
		Set<IMFElement> elems = byValue != null ? byValue.get(value) : null;
		return elems != null ? Collections.unmodifiableSet(elems) : Collections.<IMFElement>emptySet();
	}
}
