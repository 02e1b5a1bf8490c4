/*
 * Keeps in-memory indexes over the project's DOM tree so that model elements can be found without
 * walking the document. The indexes map id to model element, derived final id to the raw ids that
 * share it, and QName to the model elements carrying it, and an XPath key cache indexes elements
 * by key values. The register* methods fill these indexes and the unregister* methods empty them,
 * walking an element and its descendant elements and binding each DOM element to its model element
 * first. Lookups read the maps and return read-only views or fresh lists. The project also holds
 * the id provider, element expander and model updater that other code reaches through it.
 */
package com.cyderex.ide.internal.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.IElementExpander;
import com.cyderex.commons.dom4j.IExpandableDocument;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFExpander;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.XPathKeyCache;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IScreenSetProject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * This class is a concrete implementation of the interface
 * {@link IScreenSetProject}
 */
public final class ScreenSetProject extends ScreenSet implements IScreenSetProject {

	/**
	 * Constructs a new ScreenSetProject instance
	 * 
	 * @param elem
	 * @param modelId
	 */
	public ScreenSetProject(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * One entry per non-empty id attribute; registering a second element with the same id replaces
	 * the first, because put overwrites.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();

	/**
	 * Groups raw ids by the value getFinalId derives from them; unregisterId drops a group once it
	 * becomes empty, so no empty group stays in the map.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();

	/**
	 * Sets here are only emptied, never removed, so a QName that once had elements keeps an empty
	 * set after they are unregistered.
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = Maps
			.newHashMap();

	/**
	 * Built from the key set registered under "webml" in MFRegistry and filled through
	 * registerKeys.
	 */
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(
			MFRegistry.getKeySet("webml"));

	private final MFUpdater modelUpdater = new MFUpdater(
			"webml", this);

	private IMFIdProvider idProvider;

	private IMFExpander mfExpander;

	/**
	 * Plus one for each registerQName call whose element binds, minus one for each unregisterQName
	 * call that finds a set for its QName.
	 */
	private long fChildrenCountDeeply;

	public final MFUpdater getModelUpdater() {
		return modelUpdater;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IMFIdProvider getIdProvider() {
		return idProvider;
	}

	public final void setIdProvider(IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IMFElement getElementById(String id) {
		// A null id returns null without a lookup; the map never holds a null key, since ids come
		// from attributeValue with an empty-string default.
		if (id == null) {
			return null;
		}
		return elementsById.get(id);
	}

	public final Collection<IMFElement> getElementsWithId() {
		// The view is backed by the map, so later registrations and removals show through it.
		return Collections.unmodifiableCollection(elementsById.values());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(
			String qualifiedName) {
		// A null name fails here with NullPointerException; the cast to Set<T> is unchecked, so an
		// element of another type only fails where the caller uses it.
		Preconditions.checkNotNull(qualifiedName);
		Set<T> elems = (Set<T>) (Set) elementsByQName.get(getQName(qualifiedName));
		if (elems != null) {
			return Collections.unmodifiableSet(elems);
		}
		return Collections.emptySet();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<IMFElement> getElementsById(String ids) {
		// The string is split on spaces, tabs and line breaks; for "a b  c" it looks up a, b and c
		// in that order, skips ids with no element, and adds an element twice if its id appears
		// twice.
		List<IMFElement> elems = Lists.newArrayList();
		for (StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r"); tokenizer
				.hasMoreTokens();) {
			String id = tokenizer.nextToken();
			IMFElement elem = elementsById.get(id);
			if (elem != null) {
				elems.add(elem);
			}
		}
		return elems;
	}

	protected final List<IMFElement> getElementsByQualifiedNames(
			String qualifiedNames) {
		// Elements from each name's set are appended in turn, so order within one name follows
		// HashSet iteration and two names resolving to the same QName give duplicates.
		List<IMFElement> elems = Lists.newArrayList();
		for (StringTokenizer tokenizer = new StringTokenizer(qualifiedNames,
				" \t\n\r"); tokenizer.hasMoreTokens();) {
			String qname = tokenizer.nextToken();
			Set<IMFElement> qelems = elementsByQName
					.get(getQName(qname));
			if (qelems != null) {
				elems.addAll(qelems);
			}
		}
		return elems;
	}

	public final List<IMFElement> getElementsByKey(String name, String value) {
		// Copies the cache result into a new mutable list, so callers may change it freely.
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Set<String> getIdsByFinalId(String id) {
		// Ids are grouped by final id, so any raw id in a group finds every id of that group.
		String finalId = getFinalId(id);
		Set<String> ids = idsByFinalId.get(finalId);
		if (ids != null) {
			return Collections.unmodifiableSet(ids);
		}
		return Collections.emptySet();
	}

	/**
	 * The outer map is read-only, but the inner sets are handed out as stored, not wrapped.
	 */
	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		return Collections.unmodifiableMap(idsByFinalId);
	}

	protected final void registerId(Element elem) {
		if (elem == null) {
			return;
		}
		// DOM elements that bind to no model element are left out of every index.
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		// A missing id attribute yields "" and is skipped like an empty one.
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder("Registering id= '").append(id)
						.append("'").toString());
				LOG.trace(modelElem);
			}
			elementsById.put(id, modelElem);
			String finalId = getFinalId(id);
			// The group set is created on first use of its final id.
			Set<String> ids = idsByFinalId.get(finalId);
			if (ids == null) {
				ids = new HashSet<String>();
				idsByFinalId.put(finalId, ids);
			}
			ids.add(id);
		}
	}

	/**
	 * Pre-order recursion: the element itself, then each child element; text and other nodes are
	 * skipped.
	 */
	protected final void registerIds(Element elem) {
		registerId(elem);
		for (int n = elem.nodeCount(), i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerIds((Element) node);
			}
		}
	}

	protected final void unregisterId(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder("Unregistering id= '").append(id)
						.append("'").toString());
				LOG.trace(modelElem);
			}
			// Only removes the entry if it still points to this model element; if element B
			// re-registered id "x" after element A, unregistering A leaves B under "x" and returns
			// before touching the final-id groups.
			if (elementsById.get(id) == modelElem) {
				elementsById.remove(id);
			} else {
				return;
			}
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			if (ids != null) {
				ids.remove(id);
				// Empty groups are dropped so getIdsByFinalId falls back to the shared empty set.
				if (ids.isEmpty()) {
					idsByFinalId.remove(finalId);
				}
			}
		}
	}

	protected final void unregisterIds(Element elem) {
		unregisterId(elem);
		for (int n = elem.nodeCount(), i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterIds((Element) node);
			}
		}
	}

	protected final void registerQName(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace(new StringBuilder("Registering qname= '").append(qname)
					.append("'").toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems == null) {
			elems = new HashSet<IMFElement>();
			elementsByQName.put(qname, elems);
		}
		elems.add(modelElem);
		// Counted even when the element was already in the set, since the result of add is not
		// checked.
		fChildrenCountDeeply += 1L;
	}

	protected final void registerQNames(Element elem) {
		registerQName(elem);
		for (int n = elem.nodeCount(), i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerQNames((Element) node);
			}
		}
	}

	/**
	 * Unlike registerIds, recursion stops at an element that does not bind, so its descendants are
	 * not registered as keys; unregisterKeys follows the same rule.
	 */
	protected final void registerKeys(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		// The element is registered under its qualified name string, which the cache uses to pick
		// the keys that apply.
		xpathKeyCache.register(modelElem, elem.getQualifiedName());
		for (int n = elem.nodeCount(), i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerKeys((Element) node);
			}
		}
	}

	protected final void unregisterQName(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace(new StringBuilder("Unregistering qname= '").append(qname)
					.append("'").toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems != null) {
			elems.remove(modelElem);
			// Decremented only when a set exists for the QName, whether or not the element was in
			// it.
			fChildrenCountDeeply -= 1L;
		}
	}

	protected final void unregisterQNames(Element elem) {
		unregisterQName(elem);
		for (int n = elem.nodeCount(), i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterQNames((Element) node);
			}
		}
	}

	protected final void unregisterKeys(Element elem) {
		if (elem == null) {
			return;
		}

		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}

		xpathKeyCache.unregister(modelElem);

		for (int n = elem.nodeCount(), i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterKeys((Element) node);
			}
		}
	}

	protected final boolean affectKeys(String attributeQName, Element elem) {
		if (elem == null) {
			return false;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return false;
		}
		// Returns false for a null or unbound element; otherwise the cache decides whether the
		// attribute feeds any key of the element.
		return xpathKeyCache.affectKeys(attributeQName, modelElem);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setElementExpander(IMFExpander expander) {
		// The expander is always stored, but handed to the DOM document only when it also
		// implements IElementExpander; otherwise the document's expander is cleared with null, and
		// nothing is set if the document is not expandable.
		mfExpander = expander;
		if (getDOMDocument() instanceof IExpandableDocument) {
			if (mfExpander instanceof IElementExpander) {
				((IExpandableDocument) getDOMDocument())
						.setElementExpander(expander);
			} else {
				((IExpandableDocument) getDOMDocument())
						.setElementExpander(null);
			}
		}
	}

	public IMFExpander getElementExpander() {
		return mfExpander;
	}

	public final long getChildrenCountDeeply() {
		return fChildrenCountDeeply;
	}

}
