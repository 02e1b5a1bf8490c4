/*
 * Root of a hybrid module project that keeps in-memory indexes over its DOM tree: elements by id,
 * ids grouped by final id, elements grouped by qualified name, and XPath keys held in a key cache.
 * The register and unregister methods fill these indexes by walking an element and its descendant
 * elements and binding each one to its model object. Lookups read only the indexes, so an element
 * can be found only after it has been registered. The class also holds the model updater, the id
 * provider and the element expander, and keeps a running count of qualified-name registrations.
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
import com.cyderex.ide.model.IHybridModuleDefinitionProject;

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

public final class HybridModuleDefinitionProject extends HybridModuleDefinition implements IHybridModuleDefinitionProject {

	public HybridModuleDefinitionProject(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Maps an id attribute value to the model element registered with it; a later element with the
	 * same id replaces the earlier one.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();

	/**
	 * Groups every full id under the final id that getFinalId derives from it; a group is removed
	 * once its last id is unregistered.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();

	/**
	 * Model elements grouped by element qualified name; a set stays in the map even after it
	 * becomes empty.
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();

	/**
	 * Key cache built from the key set that MFRegistry holds for webml; it answers
	 * getElementsByKey and affectKeys.
	 */
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));

	private final MFUpdater modelUpdater = new MFUpdater("webml", this);

	private IMFIdProvider idProvider;

	private IMFExpander mfExpander;

	/**
	 * Goes up on every registerQName call and down on every unregisterQName call that finds a set,
	 * so it counts calls rather than distinct elements.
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
		// A null id returns null here and is never passed to the map.
		if (id == null) {
			return null;
		}
		return elementsById.get(id);
	}

	public final Collection<IMFElement> getElementsWithId() {
		// Read-only view over the live map values, so later registrations and removals show
		// through it.
		return Collections.unmodifiableCollection(elementsById.values());
	}

	@Override
	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
		Preconditions.checkNotNull(qualifiedName);
		// The raw cast lets the caller choose T, and the caller must pick a type that matches the
		// stored elements. A name with nothing registered returns an empty set, not null.
		Set<T> elems = (Set) elementsByQName.get(getQName(qualifiedName));
		if (elems != null) {
			return Collections.unmodifiableSet(elems);
		}
		return Collections.emptySet();
	}

	@Override
	public final List<IMFElement> getElementsById(String ids) {
		List<IMFElement> elems = Lists.newArrayList();
		// Splits on spaces, tabs and line breaks, so "a b" asks for two ids. Unknown ids are
		// skipped, a repeated id adds its element twice, and a null string throws
		// NullPointerException.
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
		StringTokenizer tokenizer = new StringTokenizer(qualifiedNames, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String qname = tokenizer.nextToken();
			// Each name adds its whole registered set, and names with nothing registered add
			// nothing.
			Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
			if (qelems != null) {
				elems.addAll(qelems);
			}
		}
		return elems;
	}

	public final List<IMFElement> getElementsByKey(String name, String value) {
		// Copies the cache result into a new list, so changes to the returned list do not reach
		// the cache.
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}

	@Override
	public final Set<String> getIdsByFinalId(String id) {
		// The argument is reduced to its final id first, so any member of a group finds the whole
		// group. For example, if X and Y both reduce to F, asking for X returns {X, Y}.
		String finalId = getFinalId(id);
		Set<String> ids = idsByFinalId.get(finalId);
		if (ids != null) {
			return Collections.unmodifiableSet(ids);
		}
		return Collections.emptySet();
	}

	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		return Collections.unmodifiableMap(idsByFinalId);
	}

	protected final void registerId(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		// A missing id attribute reads as empty and is not indexed.
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder("Registering id= '").append(id).append("'").toString());
				LOG.trace(modelElem);
			}
			// An element whose id is already present replaces the old entry; the final-id set only
			// gains the id if it is not already there.
			elementsById.put(id, modelElem);
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			if (ids == null) {
				ids = new HashSet<>();
				idsByFinalId.put(finalId, ids);
			}
			ids.add(id);
		}
	}

	protected final void registerIds(Element elem) {
		// Registers the element before its descendants, depth first in document order. Children
		// are still visited when this element has no binding, and a null element throws at
		// nodeCount.
		registerId(elem);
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
				LOG.trace(new StringBuilder("Unregistering id= '").append(id).append("'").toString());
				LOG.trace(modelElem);
			}
			// Removes the entry only if it still points to this same element, so an id since taken
			// by another element keeps the newer entry.
			if (elementsById.get(id) != modelElem) {
				return;
			}
			elementsById.remove(id);
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			if (ids != null) {
				ids.remove(id);
				// Dropping an emptied group keeps getIdsByFinalIdMap free of empty sets.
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
			LOG.trace(new StringBuilder("Registering qname= '").append(qname).append("'").toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems == null) {
			elems = new HashSet<>();
			elementsByQName.put(qname, elems);
		}
		elems.add(modelElem);
		// The count rises even when the element was already in the set, so registering twice
		// counts twice.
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
		// Unlike the id and qname walks, an element without a binding stops the walk here, so its
		// descendants' keys are not registered.
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		// Registers the model element in the key cache under its qualified name.
		xpathKeyCache.register(modelElem, elem.getQualifiedName());
		int n = elem.nodeCount();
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
			LOG.trace(new StringBuilder("Unregistering qname= '").append(qname).append("'").toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems != null) {
			elems.remove(modelElem);
			// The count drops whenever a set exists for the name, even if the element was not in
			// it.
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
			// As in registerKeys, an unbound element ends the walk, so its descendants stay in the
			// cache.
			return;
		}
		xpathKeyCache.unregister(modelElem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; ++i) {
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
		// Reports whether changing the named attribute on this element touches a cached key; a
		// null or unbound element gives false.
		return xpathKeyCache.affectKeys(attributeQName, modelElem);
	}

	@Override
	public void setElementExpander(IMFExpander expander) {
		mfExpander = expander;
		// The expander is always stored. It is passed to the DOM document only when the document
		// can expand elements, and an expander that is not an IElementExpander clears the
		// document's expander instead.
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
