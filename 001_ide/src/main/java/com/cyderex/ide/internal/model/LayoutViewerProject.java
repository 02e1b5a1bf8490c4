/*
 * Keeps in-memory indexes over a model's DOM tree, so elements can be found without walking the
 * tree: by id attribute, by element QName, by a final id that groups several ids, and by XPath key
 * values. Subclass code calls the register methods when a subtree is added and the matching
 * unregister methods when it is removed. Each recursive variant handles the given element first
 * and then its child elements depth-first. Every index step turns the DOM element into a model
 * element through bind, and skips the element if bind yields null. The class also holds the
 * model's updater, id provider and element expander.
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
import com.cyderex.ide.model.ILayoutViewerProject;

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

public final class LayoutViewerProject extends LayoutViewer implements ILayoutViewerProject {

	/**
	 * Constructor.
	 * @param elem
	 */
	public LayoutViewerProject(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * One model element per id value; registering the same id again replaces the earlier entry.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();
	/**
	 * Groups every registered id under the key getFinalId returns for it; a group is dropped once
	 * it becomes empty.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();
	/**
	 * Model elements per element QName; sets are created on first use and are kept even after they
	 * empty.
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();
	/**
	 * Key index built from the key set registered for webml; it changes only through registerKeys,
	 * unregisterKeys and affectKeys.
	 */
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));
	private final MFUpdater modelUpdater = new MFUpdater("webml", this);
	private IMFIdProvider idProvider;
	private IMFExpander mfExpander;
	/**
	 * Goes up on each registerQName that reaches the set and down on each unregisterQName that
	 * finds a set, so it tracks QName registrations across the tree.
	 */
	private long fChildrenCountDeeply;
	
	public final MFUpdater getModelUpdater() {
		return modelUpdater;
	}
	
	@Override
	public final IMFIdProvider getIdProvider() {
		return idProvider;
	}

	public final void setIdProvider(IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}
	
	@Override
	public final IMFElement getElementById(String id) {
		if (null == id) {
			return null;
		}
		return elementsById.get(id);
	}

	public final Collection<IMFElement> getElementsWithId() {
		return Collections.unmodifiableCollection(elementsById.values());
	}

	@Override
	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
		// A null name fails here with a NullPointerException before any QName is built.
		Preconditions.checkNotNull(qualifiedName);
		@SuppressWarnings("unchecked")
		Set<T> elems = (Set<T>) elementsByQName.get(getQName(qualifiedName));
		if (null != elems) {
			// The view is read-only but live, so elements registered later appear in it; the
			// unchecked cast relies on the caller's T matching what is stored under that name.
			return Collections.unmodifiableSet(elems);
		}
		return Collections.emptySet();
	}

	@Override
	public final List<IMFElement> getElementsById(String ids) {
		List<IMFElement> elems = Lists.newArrayList();
		// Ids are split on whitespace, so "a  b" looks up a and then b; unknown ids are skipped
		// and a repeated id adds its element twice.
		StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();
			IMFElement elem = elementsById.get(id);
			if (null != elem) {
				elems.add(elem);
			}
		}
		return elems;
	}

	protected final List<IMFElement> getElementsByQualifiedNames(String qualifiedNames) {
		List<IMFElement> elems = Lists.newArrayList();
		// Each whitespace-separated name adds its whole set, so an element can appear more than
		// once when names repeat.
		StringTokenizer tokenizer = new StringTokenizer(qualifiedNames, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String qname = tokenizer.nextToken();
			Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
			if (null != qelems) {
				elems.addAll(qelems);
			}
		}
		return elems;
	}
	
	public final List<IMFElement> getElementsByKey(String name, String value) {
		// The cache result is copied into a new list, so callers can change the list without
		// touching the cache.
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}
	
	@Override
	public final Set<String> getIdsByFinalId(String id) {
		// The id is first reduced to its final id, so every id that shares that final id returns
		// the same group.
		String finalId = getFinalId(id);
		Set<String> ids = idsByFinalId.get(finalId);
		if (null != ids) {
			return Collections.unmodifiableSet(ids);
		}
		return Collections.emptySet();
	}

	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		return Collections.unmodifiableMap(idsByFinalId);
	}

	protected final void registerId(Element elem) {
		if (null == elem) {
			return;
		}
		// Elements that bind does not resolve to a model element are never indexed.
		IMFElement modelElem = bind(elem);
		if (null == modelElem) {
			return;
		}
		// A missing id attribute reads as empty and the element is skipped.
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder().append("Registering id= '").append(id).append("'").toString());
				LOG.trace(modelElem);
			}
			// Any element already stored under this id is replaced.
			elementsById.put(id, modelElem);
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			if (null == ids) {
				ids = new HashSet<String>();
				idsByFinalId.put(finalId, ids);
			}
			ids.add(id);
		}
	}

	protected final void registerIds(Element elem) {
		registerId(elem);
		// The element is registered before its children, so registration follows document order.
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerIds((Element) node);
			}
		}
	}

	protected final void unregisterId(Element elem) {
		if (null == elem) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (null == modelElem) {
			return;
		}
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder().append("Unregistering id= '").append(id).append("'").toString());
				LOG.trace(modelElem);
			}
			// The mapping is removed only if it still points at this element, so a newer element
			// registered under the same id keeps its entry.
			if (elementsById.get(id) == modelElem) {
				elementsById.remove(id);
			}
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			// The id leaves its group only when no element holds it any more. Example: if X and
			// then Y register id a, unregistering X leaves a→Y and keeps a in its group.
			if (null != ids && !elementsById.containsKey(id)) {
				ids.remove(id);
				if (ids.isEmpty()) {
					// Dropping the empty group makes getIdsByFinalId fall back to the empty set.
					idsByFinalId.remove(finalId);
				}
			}
		}
	}

	protected final void unregisterIds(Element elem) {
		unregisterId(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterIds((Element) node);
			}
		}
	}

	protected final void registerQName(Element elem) {
		if (null == elem) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (null == modelElem) {
			return;
		}
		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace(new StringBuilder().append("Registering qname= '").append(qname).append("'").toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (null == elems) {
			elems = new HashSet<IMFElement>();
			elementsByQName.put(qname, elems);
		}
		elems.add(modelElem);
		// Counted on every call that reaches this point, whether or not the set already held the
		// element.
		fChildrenCountDeeply++;
	}

	protected final void registerQNames(Element elem) {
		registerQName(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerQNames((Element) node);
			}
		}
	}

	protected final void registerKeys(Element elem) {
		if (null == elem) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (null == modelElem) {
			return;
		}
		// Unlike the id and QName indexes, key registration has no single-element variant and
		// always recurses into the subtree.
		xpathKeyCache.register(modelElem, elem.getQualifiedName());
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerKeys((Element) node);
			}
		}
	}

	protected final void unregisterQName(Element elem) {
		if (null == elem) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (null == modelElem) {
			return;
		}
		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace(new StringBuilder().append("Unregistering qname= '").append(qname).append("'").toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (null != elems) {
			elems.remove(modelElem);
			// The count drops whenever a set exists for the QName; the set stays even if this
			// empties it.
			fChildrenCountDeeply--;
		}
	}

	protected final void unregisterQNames(Element elem) {
		unregisterQName(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterQNames((Element) node);
			}
		}
	}

	protected final void unregisterKeys(Element elem) {
		if (null == elem) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (null == modelElem) {
			return;
		}
		// Removal from the key cache needs only the model element, not its name.
		xpathKeyCache.unregister(modelElem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterKeys((Element) node);
			}
		}
	}

	protected final boolean affectKeys(String attributeQName, Element elem) {
		if (null == elem) {
			return false;
		}
		IMFElement modelElem = bind(elem);
		if (null == modelElem) {
			return false;
		}
		// Null or unbound elements report false; otherwise the cache decides whether the attribute
		// feeds any key for this element.
		return xpathKeyCache.affectKeys(attributeQName, modelElem);
	}
	
	@Override
	public void setElementExpander(IMFExpander expander) {
		// The expander is stored even when the DOM document cannot accept it, so
		// getElementExpander still returns it.
		this.mfExpander = expander;
		// only element expanders are handed to the DOM document; otherwise it is cleared
		if (getDOMDocument() instanceof IExpandableDocument) {
			if (mfExpander instanceof IElementExpander) {
				((IExpandableDocument) getDOMDocument()).setElementExpander(expander);
			} else {
				((IExpandableDocument) getDOMDocument()).setElementExpander(null);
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
