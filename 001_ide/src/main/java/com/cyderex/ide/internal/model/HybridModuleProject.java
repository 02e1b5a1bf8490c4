/*
 * Project-level module that keeps in-memory indexes over its XML tree: id to model element, final
 * id to the ids that share it, qualified name to elements, and an XPath key cache. Callers
 * maintain these indexes through the register* and unregister* methods as elements enter or leave
 * the tree. The plural forms walk an element's whole subtree recursively. Every method first maps
 * a dom4j Element to its model element with bind and ignores elements that do not bind. The lookup
 * methods then read the indexes without touching the XML again.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.XPathKeyCache;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IHybridModuleProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

public class HybridModuleProject extends HybridModule implements
		IHybridModuleProject {

	public HybridModuleProject(Element elem, String modelId) {
		super(elem, modelId);
		
	}
	/**
	 * Maps each non-empty id attribute to the bound model element. A later registerId with the
	 * same id replaces the earlier entry.
	 */
	private final Map<String, IMFElement> elementsById;
	/**
	 * Groups every registered id under the value getFinalId returns for it, so several ids can
	 * share one key.
	 */
	private final Map<String, Set<String>> idsByFinalId;
	private final Map<QName, Set<IMFElement>> elementsByQName;
	private final XPathKeyCache xpathKeyCache;
	private final MFUpdater modelUpdater;
	private IMFIdProvider idProvider;

	{
		elementsById = new HashMap<String, IMFElement>();
		idsByFinalId = new HashMap<String, Set<String>>();
		elementsByQName = new HashMap<QName, Set<IMFElement>>();
		xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));
		// The updater is given this project, which means it is created against the indexes
		// initialised just above.
		modelUpdater = new MFUpdater("webml", this);
	}

	public final MFUpdater getModelUpdater() {
		return modelUpdater;
	}

	public final IMFIdProvider getIdProvider() {
		return idProvider;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void setIdProvider(IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}

	public final IMFElement getElementById(String id) {
		// A null id gets null at once instead of a map lookup. registerId only stores non-empty
		// ids, so no null key ever exists.
		if (id == null)
			return null;
		return elementsById.get(id);
	}

	public final Collection<IMFElement> getElementsWithId() {
		// Returns a fresh HashSet snapshot of the values. An element registered under two ids
		// appears once, and later registrations do not show up in it.
		return new HashSet<IMFElement>(elementsById.values());
	}

	public final Set<IMFElement> getElementsByQName(String qname) {
		if (qname == null)
			return null;
		// The string is converted to a QName before the lookup. The set returned is a read-only
		// live view, so it reflects later registrations, and an unknown name gives an empty set.
		Set<IMFElement> elems = elementsByQName.get(getQName(qname));
		if (elems != null)
			return Collections.unmodifiableSet(elems);
		else
			return Collections.<IMFElement> emptySet();
	}

	public final List<IMFElement> getElementsById(String ids) {
		List<IMFElement> elems = new ArrayList<IMFElement>();
		// Splits on space, tab, newline and carriage return. It keeps token order, drops unknown
		// ids and repeats duplicates, so "a x a" with only a registered gives [A, A].
		for (StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r"); tokenizer
				.hasMoreTokens();) {
			String id = tokenizer.nextToken();
			IMFElement elem = elementsById.get(id);
			if (elem != null)
				elems.add(elem);
		}

		return elems;
	}

	public final List<IMFElement> getElementsByQNames(String qnames) {
		List<IMFElement> elems = new ArrayList<IMFElement>();
		for (StringTokenizer tokenizer = new StringTokenizer(qnames, " \t\n\r"); tokenizer
				.hasMoreTokens();) {
			String qname = tokenizer.nextToken();
			// Results are concatenated per token. Within one qname the order follows the HashSet
			// and is unspecified.
			Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
			if (qelems != null)
				elems.addAll(qelems);
		}

		return elems;
	}

	public final List<IMFElement> getElementsByKey(String name, String value) {
		// Copies the cache result into a new list, so callers may modify it freely.
		return new ArrayList<IMFElement>(xpathKeyCache.get(name, value));
	}

	public final Set<String> getIdsByFinalId(String id) {
		String finalId = getFinalId(id);
		Set<String> ids = idsByFinalId.get(finalId);
		// The set is a copy, so changing it does not change the index.
		if (ids != null)
			return new HashSet<String>(ids);
		else
			return new HashSet<String>();
	}

	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		// Only the outer map is copied. Each Set value is the same instance this object keeps
		// updating.
		return Collections.unmodifiableMap(new HashMap<String, Set<String>>(
				idsByFinalId));
	}

	public final void registerId(Element elem) {
		if (elem == null)
			return;

		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;

		// Elements without an id attribute, or with an empty one, are bound but not indexed by id.
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder().append("Registering id= '")
						.append(id).append("'").toString());
				LOG.trace(modelElem);
			}
			elementsById.put(id, modelElem);
			String finalId = getFinalId(id);
			// Creates the set for a final id the first time any id maps to it.
			Set<String> ids = idsByFinalId.get(finalId);
			if (ids == null) {
				ids = new HashSet<String>();
				idsByFinalId.put(finalId, ids);
			}
			ids.add(id);
		}
	}

	public final void registerIds(Element elem) {
		registerId(elem);
		// Recursion continues into children even when this element did not bind or had no id.
		for (int n = elem.nodeCount(), i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element)
				registerIds((Element) node);
		}
	}

	public final void unregisterId(Element elem) {
		if (elem == null)
			return;

		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;

		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder().append("Unregistering id= '")
						.append(id).append("'").toString());
				LOG.trace(modelElem);
			}
			// Only removes the entry if it still points to this element. Unregistering a stale
			// element whose id has since been taken by another element leaves the newer mapping in
			// place.
			if (elementsById.get(id) != modelElem)
				return;
			elementsById.remove(id);
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			if (ids != null) {
				ids.remove(id);
				// Drops the final-id key once its last id is gone, so getIdsByFinalIdMap never
				// shows empty sets.
				if (ids.isEmpty())
					idsByFinalId.remove(finalId);
			}
		}
	}

	public final void unregisterIds(Element elem) {
		unregisterId(elem);
		for (int n = elem.nodeCount(), i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element)
				unregisterIds((Element) node);
		}
	}

	public final void registerQName(Element elem) {
		if (elem == null)
			return;

		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;

		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace(new StringBuilder().append("Registering qname= '")
					.append(qname).append("'").toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems == null) {
			elems = new HashSet<IMFElement>();
			elementsByQName.put(qname, elems);
		}
		elems.add(modelElem);
	}

	public final void registerQNames(Element elem) {
		registerQName(elem);
		for (int n = elem.nodeCount(), i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element)
				registerQNames((Element) node);
		}
	}

	public final void registerKeys(Element elem) {
		if (elem == null)
			return;

		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;

		// Registers the element under its prefixed qualified-name string, unlike registerQName,
		// which uses the QName object.
		xpathKeyCache.register(modelElem, elem.getQualifiedName());
		// Unlike registerIds, the recursion sits after the bind check, so an element that does not
		// bind hides its whole subtree from the key cache.
		for (int n = elem.nodeCount(), i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element)
				registerKeys((Element) node);
		}
	}

	public final void unregisterQName(Element elem) {
		if (elem == null)
			return;

		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;

		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace(new StringBuilder().append("Unregistering qname= '")
					.append(qname).append("'").toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		// Emptied sets stay in the map; getElementsByQName treats an empty set and a missing one
		// alike.
		if (elems != null)
			elems.remove(modelElem);
	}

	public final void unregisterQNames(Element elem) {
		unregisterQName(elem);
		for (int n = elem.nodeCount(), i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element)
				unregisterQNames((Element) node);
		}
	}

	public final void unregisterKeys(Element elem) {
		if (elem == null)
			return;

		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;

		xpathKeyCache.unregister(modelElem);
		for (int n = elem.nodeCount(), i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element)
				unregisterKeys((Element) node);
		}
	}

	public boolean isLeafRootElement() {
		return false;
	}
}
