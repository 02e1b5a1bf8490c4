/*
 * ActionDefinitionProject is a root action definition that keeps lookup indexes over its whole
 * element tree. These are id to element, final id to the raw ids that share it, qualified name to
 * elements, and an XPath key cache. The register and unregister methods walk a dom4j subtree in
 * pre-order, bind each node to its model element, and add it to or remove it from these indexes.
 * Getters read them through unmodifiable views. Nodes that bind does not map to a model element
 * are skipped by every walk. A running counter follows how many elements the qualified-name index
 * has registered.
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
import com.cyderex.ide.model.IActionDefinitionProject;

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

public final class ActionDefinitionProject extends ActionDefinition implements IActionDefinitionProject {

	public ActionDefinitionProject(Element elem, String modelId) {
		super(elem, modelId);
	}

	private final MFUpdater modelUpdater = new MFUpdater(
			"webml", this);

	public final MFUpdater getModelUpdater() {
		return modelUpdater;
	}

	/**
	 * Registering an id already present replaces the earlier element, so the last registration
	 * wins.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();

	/**
	 * Several raw ids can share one final id form, so each final id maps to a set of raw ids.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();

	private final Map<QName, Set<IMFElement>> elementsByQName = Maps
			.newHashMap();

	/**
	 * The cache is built from the key set that MFRegistry holds under "webml".
	 */
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry
			.getKeySet("webml"));

	private IMFIdProvider idProvider;

	private IMFExpander mfExpander;
	
	public final IMFIdProvider getIdProvider() {
		return idProvider;
	}

	public final void setIdProvider(IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}

	public final IMFElement getElementById(String id) {
		if (id == null) {
			return null;
		}
		return elementsById.get(id);
	}

	public final Collection<IMFElement> getElementsWithId() {
		// The view is unmodifiable but live, so later registrations show through it.
		return Collections.unmodifiableCollection(elementsById.values());
	}

	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(
			String qualifiedName) {
		Preconditions.checkNotNull(qualifiedName);
		// An unknown qualified name gives an immutable empty set; a known one gives a read-only
		// live view of the index set.
		Set<T> elems = (Set<T>) elementsByQName.get(getQName(qualifiedName));
		if (elems != null) {
			return Collections.unmodifiableSet(elems);
		} else {
			return Collections.emptySet();
		}
	}

	public final List<IMFElement> getElementsById(String ids) {
		List<IMFElement> elems = Lists.newArrayList();
		// Ids are split on whitespace, and unknown ids are skipped silently. For example, "a b c"
		// with only a and c registered yields [a, c]. A null argument makes StringTokenizer throw.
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

	protected final List<IMFElement> getElementsByQualifiedNames(
			String qualifiedNames) {
		List<IMFElement> elems = Lists.newArrayList();
		// Each name's elements are appended in turn, so a name listed twice contributes its
		// elements twice.
		StringTokenizer tokenizer = new StringTokenizer(qualifiedNames, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String qname = tokenizer.nextToken();
			Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
			if (qelems != null) {
				elems.addAll(qelems);
			}
		}
		return elems;
	}

	public final List<IMFElement> getElementsByKey(String name, String value) {
		// The cache result is copied into a new list.
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}

	public final Set<String> getIdsByFinalId(String id) {
		// The id is first reduced to its final form, so any raw id with the same final form gets
		// the same set back.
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
		// A missing or empty id attribute means the element is bound but not indexed by id.
		// Otherwise it is recorded in both id maps.
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Registering id= '"+id+"'");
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
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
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
				LOG.trace("Unregistering id= '"+id+"'");
				LOG.trace(modelElem);
			}
			// The id is dropped only if it still maps to this same element, so a newer element
			// that took over the id keeps its entry.
			if (elementsById.get(id) == modelElem) {
				elementsById.remove(id);
			}
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			// The raw id leaves its final-id group only once it is gone from elementsById, and an
			// emptied group is removed entirely.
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
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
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
			LOG.trace("Registering qname= '"+qname+"'");
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems == null) {
			elems = new HashSet<IMFElement>();
			elementsByQName.put(qname, elems);
		}
		elems.add(modelElem);
		// Each registered element raises the deep child count; unregisterQName lowers it again.
		fChildrenCountDeeply++;
	}

	protected final void registerQNames(Element elem) {
		registerQName(elem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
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
		if (modelElem == null) {
			return;
		}
		// Unlike ids and qualified names, key registration has no separate single-element variant;
		// it registers and recurses in one method.
		xpathKeyCache.register(modelElem, elem.getQualifiedName());
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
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
			LOG.trace("Unregistering qname= '"+qname+"'");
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
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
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
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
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
		// Reports whether a change to the named attribute on this element touches the cached keys;
		// a null or unbound element gives false.
		return xpathKeyCache.affectKeys(attributeQName, modelElem);
	}

	// Utilities
	
	public void setElementExpander(IMFExpander expander) {
	    // The expander is always stored. The DOM document gets it only when the document is an
	    // IExpandableDocument and the expander is also an IElementExpander; otherwise the
	    // document's expander is cleared to null.
	    this.mfExpander = expander;
		if (this.getDOMDocument() instanceof IExpandableDocument) {
		    if (mfExpander instanceof IElementExpander) {
		        ((IExpandableDocument) this.getDOMDocument()).setElementExpander(expander);
		    } else {
		        ((IExpandableDocument) this.getDOMDocument()).setElementExpander(null);
		    }
		}
	}

	public IMFExpander getElementExpander() {
	    return mfExpander;
	}	
	
	private long fChildrenCountDeeply = 0;
	
	public final long getChildrenCountDeeply() {
		return fChildrenCountDeeply;
	}
}
