/*
 * Maintains in-memory indexes over a model's DOM tree: model elements by id attribute, ids grouped
 * under the value getFinalId derives from them, model elements by qualified element name, and an
 * XPath key cache. Each register/unregister method binds a dom4j Element to its model element and
 * updates one index; the plural and key variants walk the subtree depth-first. The lookup methods
 * read these maps and return read-only views or fresh lists. The indexes stay consistent only if
 * every subtree that was registered is unregistered before it leaves the tree. The element
 * expander is kept here and also forwarded to an expandable DOM document.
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
import com.cyderex.ide.model.IToolbarProject;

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

public final class ToolbarProject extends Toolbar implements IToolbarProject {
	/**
	 * Holds one model element per id value; registering a second element with the same id replaces
	 * the first.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();
	/**
	 * Several ids may share one final id, so each final id maps to the set of ids registered under
	 * it; a set is removed once it becomes empty.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();
	/**
	 * Sets stay in the map even after their last element is unregistered.
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = Maps .newHashMap();
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));
	private final MFUpdater modelUpdater = new MFUpdater("webml", this);
	private IMFIdProvider idProvider;
	private IMFExpander mfExpander;
	/**
	 * Incremented by each registerQName call and decremented by each unregisterQName call that
	 * finds a set for the element's qname.
	 */
	private long fChildrenCountDeeply;

	public ToolbarProject(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final MFUpdater getModelUpdater() {
		return modelUpdater;
	}

	public final IMFIdProvider getIdProvider() {
		return idProvider;
	}

	public final void setIdProvider(
			IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}

	/**
	 * A null id returns null without a map lookup.
	 */
	public final IMFElement getElementById(String id) {
		if (id == null) {
			return null;
		} else {
			return elementsById.get(id);
		}
	}

	public final Collection<IMFElement> getElementsWithId() {
		// The view is backed by the map, so later registrations and removals show through it.
		return Collections.unmodifiableCollection(elementsById.values());
	}

	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(
			String qualifiedName) {
		Preconditions.checkNotNull(qualifiedName);
		// The cast is unchecked: the caller picks T and nothing verifies that the stored elements
		// are of that type.
		Set<T> elems = (Set<T>)elementsByQName.get(getQName(qualifiedName));
		if (elems != null) {
			return Collections.unmodifiableSet(elems);
		} else {
			return Collections.emptySet();
		}
	}

	public final List<IMFElement> getElementsById(String ids) {
		List<IMFElement> elems = Lists.newArrayList();
		// Ids are separated by whitespace. For "a  b x", where only a and b are registered, the
		// result is [elemA, elemB]; unknown ids are skipped and repeated tokens repeat the
		// element.
		StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();
			IMFElement elem = elementsById.get(id);
			if (elem != null) {
				elems.add(elem);
			}
		}
		return elems;
	}

	protected final List<IMFElement> getElementsByQualifiedNames(String qualifiedNames) {
		List<IMFElement> elems = Lists.newArrayList();
		// Elements of every listed name are appended in token order, but their order within one
		// name follows HashSet iteration.
		StringTokenizer tokenizer = new StringTokenizer(qualifiedNames, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String qname = tokenizer.nextToken();
			Set<IMFElement> qelems = elementsByQName
					.get(getQName(qname));
			if (qelems != null) {
				elems.addAll(qelems);
			}
		}
		return elems;
	}

	public final List<IMFElement> getElementsByKey(String name,
			String value) {
		// Copies into a new mutable list, so callers may change the result without touching the
		// cache.
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}

	public final Set<String> getIdsByFinalId(String id) {
		// The id is first reduced to its final id, so any id in the same group returns the same
		// set.
		String finalId = getFinalId(id);
		Set<String> ids = idsByFinalId.get(finalId);
		if (ids != null) {
			return Collections.unmodifiableSet(ids);
		} else {
			return Collections.emptySet();
		}
	}

	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		return Collections.unmodifiableMap(idsByFinalId);
	}

	protected final void registerId(Element elem) {
		if (elem == null) {
			return;
		}
		// Elements that bind to no model element are not indexed.
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		// A missing id attribute reads as "" and is not indexed.
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder()
						.append("Registering id= '").append(id).append("'")
						.toString());
				LOG.trace(modelElem);
			}
			elementsById.put(id, modelElem);
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			if (ids == null) {
				ids = new HashSet<String>();
				idsByFinalId.put(finalId, ids);
			}
			ids.add(id);
		}
	}

	protected final void registerIds(Element elem) {
		registerId(elem);
		// Recursion visits only Element children, so text and comment nodes are skipped; it
		// continues below elements that were themselves not indexed.
		int n = elem.nodeCount();
		for (int i = 0; i < n; ++i) {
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
				LOG.trace(new StringBuilder()
						.append("Unregistering id= '").append(id).append("'")
						.toString());
				LOG.trace(modelElem);
			}
			// The mapping is removed only if it still points at this element, so unregistering a
			// duplicate that was replaced leaves the newer owner indexed.
			if (elementsById.get(id) == modelElem) {
				elementsById.remove(id);
			}
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			// The id stays in its final-id group while another element still holds it in
			// elementsById.
			if (ids != null && !elementsById.containsKey(id)) {
				ids.remove(id);
				if (ids.isEmpty()) {
					idsByFinalId.remove(finalId);	
				}
			}
		}
	}

	protected final void unregisterIds(Element elem) {
		unregisterId(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; ++i) {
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
			LOG.trace(new StringBuilder().append("Registering qname= '").append(qname).append("'").toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems == null) {
			elems = new HashSet<IMFElement>();
			elementsByQName.put(qname, elems);
		}
		elems.add(modelElem);
		// The counter rises even when the element was already in the set.
		fChildrenCountDeeply++;

	}

	protected final void registerQNames(Element elem) {
		registerQName(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerQNames((Element) node);
			}
		}
	}

	protected final void registerKeys(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		// Returning here also skips the whole subtree, unlike registerIds, which recurses whatever
		// the parent's result.
		if (modelElem == null) {
			return;
		}
		// Each element is keyed under its qualified name as a string.
		xpathKeyCache.register(modelElem, elem.getQualifiedName());
		final int n = elem.nodeCount();
		for (int i = 0; i < n; ++i) {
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
			LOG.trace(new StringBuilder().append("Unregistering qname= '").append(qname).append("'").toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems != null) {
			elems.remove(modelElem);
			// The counter drops whenever a set exists, whether or not the element was in it.
			fChildrenCountDeeply--;
		}

	}

	protected final void unregisterQNames(Element elem) {
		unregisterQName(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; ++i) {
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
		final int n = elem.nodeCount();
		for (int i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterKeys((Element) node);
			}
		}
	}

	/**
	 * Null or unbound elements give false; otherwise the key cache's answer for this attribute
	 * name and element is returned.
	 */
	protected final boolean affectKeys(String attributeQName, Element elem) {
		if (elem == null) {
			return false;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return false;
		}
		return xpathKeyCache.affectKeys(attributeQName, modelElem);
	}
	
	@Override
	public void setElementExpander(IMFExpander expander) {
		mfExpander = expander;
		// Only an expandable document receives the expander. An expander that is not an
		// IElementExpander clears the document's expander, yet this object still keeps it for
		// getElementExpander.
		if (getDOMDocument() instanceof IExpandableDocument) {
			if (mfExpander instanceof IElementExpander) {
				((IExpandableDocument)getDOMDocument()).setElementExpander((IElementExpander) expander);
			} else {
				((IExpandableDocument)getDOMDocument()).setElementExpander(null);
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
