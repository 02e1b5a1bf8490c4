/*
 * Keeps in-memory indexes over a project's module-definition XML: elements by id, raw ids grouped
 * by final id, elements by qualified name, and key values held in an XPath key cache. The indexes
 * change only through the register and unregister methods, and each plural variant walks the
 * element and its descendant elements depth first. Lookups read only these indexes, so an element
 * that was never registered is invisible to getElementById and the other queries even though it
 * sits in the document. A running count of qname registrations backs getChildrenCountDeeply.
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
import com.cyderex.ide.model.IModuleDefinitionsBagProject;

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

public final class ModuleDefinitionsBagProject extends ModuleDefinitionsBag implements
		IModuleDefinitionsBagProject {

	public ModuleDefinitionsBagProject(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * The last registration of an id wins: registering a second element under the same id replaces
	 * the first one here.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();

	/**
	 * Maps each final id from getFinalId to every raw id that reduces to it; the sets are created
	 * on demand and dropped once they become empty.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();

	private final Map<QName, Set<IMFElement>> elementsByQName = Maps
			.newHashMap();

	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry
			.getKeySet("webml"));

	private final MFUpdater modelUpdater = new MFUpdater("webml", this);

	private IMFIdProvider idProvider;
	private IMFExpander mfExpander;
	/**
	 * Goes up once per registerQName call and down whenever unregisterQName finds a set for the
	 * qname, so it counts registrations rather than distinct elements.
	 */
	private long fChildrenCountDeeply;

	public final MFUpdater getModelUpdater() {
		return modelUpdater;
	}

	public final IMFIdProvider getIdProvider() {
		return idProvider;
	}

	public final void setIdProvider(IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}

	/**
	 * A null id returns null without consulting the map.
	 */
	public final IMFElement getElementById(String id) {
		if (id == null) {
			return null;
		}
		return elementsById.get(id);
	}

	public final Collection<IMFElement> getElementsWithId() {
		return Collections.unmodifiableCollection(elementsById.values());
	}

	/**
	 * Throws NullPointerException for a null name; the result is a read-only view of the live
	 * index set, so it changes as elements are registered or unregistered.
	 */
	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(
			String qualifiedName) {
		Preconditions.checkNotNull(qualifiedName);
		Set<T> elems = (Set<T>) elementsByQName.get(getQName(qualifiedName));
		if (elems != null) {
			return Collections.<T> unmodifiableSet(elems);
		} else {
			return Collections.<T> emptySet();
		}
	}

	/**
	 * Splits on spaces, tabs and line breaks and skips ids with no registered element, so "a b"
	 * with only b registered yields one element; a repeated id adds its element twice.
	 */
	public final List<IMFElement> getElementsById(String ids) {
		List<IMFElement> elems = Lists.newArrayList();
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

	/**
	 * Appends the set for each listed name in input order, so listing the same name twice
	 * duplicates its elements.
	 */
	protected final List<IMFElement> getElementsByQualifiedNames(
			String qualifiedNames) {
		List<IMFElement> elems = Lists.newArrayList();
		StringTokenizer tokenizer = new StringTokenizer(qualifiedNames,
				" \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String qname = tokenizer.nextToken();
			Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
			if (qelems != null) {
				elems.addAll(qelems);
			}
		}
		return elems;
	}

	/**
	 * Copies the cache result into a new list that the caller may modify.
	 */
	public final List<IMFElement> getElementsByKey(String name, String value) {
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}

	/**
	 * Reduces the argument with getFinalId before the lookup, so any two ids sharing a final id
	 * return the same set.
	 */
	public final Set<String> getIdsByFinalId(String id) {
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

	/**
	 * Ignores elements that bind to null and elements whose id attribute is missing or empty.
	 */
	protected final void registerId(Element elem) {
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
				LOG.trace("Registering id= '" + id + "'");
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
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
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
				LOG.trace("Unregistering id= '" + id + "'");
				LOG.trace(modelElem);
			}
			// Removes the id only if it still maps to this very element. For example, after
			// registering X and then Y under "m1", unregistering X leaves "m1" pointing to Y and
			// keeps "m1" in its final-id set.
			if (elementsById.get(id) == modelElem) {
				elementsById.remove(id);
			}
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			// The id leaves its final-id set only once it maps to no element, and an emptied set
			// is dropped so that getIdsByFinalIdMap never shows empty entries.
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
		for (int i = 0; i < n; i++) {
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
			LOG.trace("Registering qname= '" + qname + "'");
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems == null) {
			elems = new HashSet<IMFElement>();
			elementsByQName.put(qname, elems);
		}
		elems.add(modelElem);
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

	/**
	 * An element that binds to null is skipped together with its whole subtree, unlike the id and
	 * qname walks, which still visit the children of such an element.
	 */
	protected final void registerKeys(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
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
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace("Unregistering qname= '" + qname + "'");
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems != null) {
			elems.remove(modelElem);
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
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		xpathKeyCache.unregister(modelElem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterKeys((Element) node);
			}
		}
	}

	/**
	 * Returns false when the element cannot be bound; otherwise the key cache decides whether the
	 * named attribute takes part in any key.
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

	/**
	 * The expander is always stored here, but it reaches an expandable document only if it also
	 * implements IElementExpander; otherwise that document's expander is cleared to null, and a
	 * non-expandable document is left untouched.
	 */
	public void setElementExpander(IMFExpander expander) {
		this.mfExpander = expander;
		if (getDOMDocument() instanceof IExpandableDocument) {
			if (this.mfExpander instanceof IElementExpander) {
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
