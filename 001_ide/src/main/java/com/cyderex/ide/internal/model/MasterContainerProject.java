/*
 * Root model element for a master container that also keeps in-memory indexes over its DOM
 * subtree: by id, by final-id group, by element QName, and by XPath key values. Callers register a
 * subtree when it is added and unregister it when it is removed; the recursive methods visit the
 * element and then its child elements depth-first. Each step resolves the DOM element through bind
 * and skips it when bind yields null. The class also holds the model's updater, id provider and
 * element expander.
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
import com.cyderex.ide.model.IMasterContainerProject;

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
 * Inherits the flow queries and update strategies of MasterContainer and adds the project-wide
 * indexes below.
 */
public final class MasterContainerProject extends MasterContainer implements IMasterContainerProject {

	/**
	 * Constructor.
	 * @param elem
	 */
	public MasterContainerProject(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Model element per id; a second registration of the same id overwrites the first.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();
	/**
	 * Final id to the set of registered ids that reduce to it; empty sets are removed.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();
	/**
	 * Model elements per QName; sets are created lazily and kept after becoming empty.
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();
	/**
	 * Key index for the webml key set, changed only by the key methods of this class.
	 */
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));
	private final MFUpdater modelUpdater = new MFUpdater("webml", this);
	private IMFIdProvider idProvider;
	private IMFExpander mfExpander;
	/**
	 * Net count of QName registrations minus unregistrations that found a set.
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
		// A null name is rejected with a NullPointerException.
		Preconditions.checkNotNull(qualifiedName);
		@SuppressWarnings("unchecked")
		Set<T> elems = (Set<T>) elementsByQName.get(getQName(qualifiedName));
		if (null != elems) {
			// The view is read-only and live, and the unchecked cast trusts the caller's choice of
			// T.
			return Collections.unmodifiableSet(elems);
		}
		return Collections.emptySet();
	}

	@Override
	public final List<IMFElement> getElementsById(String ids) {
		List<IMFElement> elems = Lists.newArrayList();
		// Example: " x y " yields lookups for x and y; ids not indexed are left out, and a null
		// string throws from the tokenizer.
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
		// Results for several names are joined in token order, and duplicates are not removed.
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
		// A new list is built from the cache result, so changing it leaves the cache intact.
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}
	
	@Override
	public final Set<String> getIdsByFinalId(String id) {
		// Every id reducing to the same final id shares one group.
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
		// Unbound elements are not indexed.
		IMFElement modelElem = bind(elem);
		if (null == modelElem) {
			return;
		}
		String id = elem.attributeValue("id", "");
		// Elements without an id attribute are skipped, since the missing value reads as empty.
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder().append("Registering id= '").append(id).append("'").toString());
				LOG.trace(modelElem);
			}
			// A later element with the same id replaces the earlier one here.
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
		// The parent is registered before its children.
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
			// Guards against removing a newer element that registered the same id after this one.
			if (elementsById.get(id) == modelElem) {
				elementsById.remove(id);
			}
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			// If another element still holds the id, it stays in its group. Example: X and then Y
			// register b; unregistering X keeps b→Y and b in its group.
			if (null != ids && !elementsById.containsKey(id)) {
				ids.remove(id);
				if (ids.isEmpty()) {
					// Removing empty groups keeps getIdsByFinalIdMap free of empty entries.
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
		// Incremented on each call that gets here, even if the set already held the element.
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
		// Key registration always covers the whole subtree and has no single-element form.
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
			// Decremented whenever a set exists for the QName; the set itself is never removed.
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
		// The cache is told only the model element when removing it.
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
		// Returns false for null or unbound elements; otherwise the cache decides whether the
		// attribute takes part in any key for this element.
		return xpathKeyCache.affectKeys(attributeQName, modelElem);
	}
	
	@Override
	public void setElementExpander(IMFExpander expander) {
		// The expander is stored before the DOM check, so it is kept even for documents that
		// cannot use it.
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
