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
import com.cyderex.ide.model.IAreaProject;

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
 * The Class AreaProject
 * 
 */
public final class AreaProject extends Area implements IAreaProject {

	/**
	 * Instantiates a new area project
	 * 
	 * @param elem the elem
	 * @param modelId the id of the model the element belongs to
	 */
	public AreaProject(Element elem, String modelId) {
		// The index fields below are initialized only after this super call returns. Any code that
		// runs inside the superclass constructor sees them as null.
		super(elem, modelId);
	}

	/** The elements by id */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();

	/** The ids by final id */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();

	/** The elements by qname */
	private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();

	/** The xpath key cache */
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));

	/** The model updater */
	private final MFUpdater modelUpdater = new MFUpdater("webml", this);

	/** The id provider */
	private IMFIdProvider idProvider;

	/** The mf expander */
	private IMFExpander mfExpander;

	/** The children count deeply */
	private long fChildrenCountDeeply;

	/**
	 * Gets the model updater
	 * 
	 * @return the model updater
	 */
	public final MFUpdater getModelUpdater() {
		return modelUpdater;
	}

	/**
	 * Gets the id provider
	 * 
	 * @return the id provider
	 */
	@Override
	public final IMFIdProvider getIdProvider() {
		return idProvider;
	}

	/**
	 * Sets the id provider
	 * 
	 * @param idProvider the id provider
	 */
	public final void setIdProvider(IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}

	/**
	 * Gets the element by id
	 * 
	 * @param id the id
	 * @return the element by id
	 */
	@Override
	public final IMFElement getElementById(String id) {
		// A null id short-circuits to null, so the map is never asked about a null key.
		if (id == null) {
			return null;
		}
		return elementsById.get(id);
	}

	/**
	 * Gets the elements with id
	 * 
	 * @return the elements with id
	 */
	public final Collection<IMFElement> getElementsWithId() {
		// This is a read-only live view. It changes as ids are registered and unregistered.
		return Collections.unmodifiableCollection(elementsById.values());
	}

	/**
	 * Gets the elements by qualified name
	 * 
	 * @param qualifiedName the qualified name
	 * @return the elements by qualified name
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
		Preconditions.checkNotNull(qualifiedName);
		// The cast is unchecked. A caller choosing the wrong T gets a ClassCastException only when
		// it reads the elements.
		Set<T> elems = (Set<T>) (Set) elementsByQName.get(getQName(qualifiedName));
		if (elems != null) {
			return Collections.unmodifiableSet(elems);
		}
		return Collections.emptySet();
	}

	/**
	 * Gets the elements by id
	 * 
	 * @param ids the ids
	 * @return the elements by id
	 */
	@Override
	public final List<IMFElement> getElementsById(String ids) {
		List<IMFElement> elems = Lists.newArrayList();
		// The argument is a whitespace-separated id list. Unknown ids are skipped, and repeated
		// ids repeat the element. For example, "a x a" with only "a" registered gives [a, a]. An
		// empty string gives an empty list.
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
	 * Gets the elements by qualified names
	 * 
	 * @param qualifiedNames the qualified names
	 * @return the elements by qualified names
	 */
	protected final List<IMFElement> getElementsByQualifiedNames(String qualifiedNames) {
		List<IMFElement> elems = Lists.newArrayList();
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

	/**
	 * Gets the elements by key
	 * 
	 * @param name the name
	 * @param value the value
	 * @return the elements by key
	 */
	public final List<IMFElement> getElementsByKey(String name, String value) {
		// The result is copied, so callers may modify the returned list without touching the
		// cache.
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}

	/**
	 * Gets the ids by final id
	 * 
	 * @param id the id
	 * @return the ids by final id
	 */
	@Override
	public final Set<String> getIdsByFinalId(String id) {
		String finalId = getFinalId(id);
		Set<String> ids = idsByFinalId.get(finalId);
		if (ids != null) {
			return Collections.unmodifiableSet(ids);
		}
		return Collections.emptySet();
	}

	/**
	 * Gets the ids by final id
	 * 
	 * @return the map between ids and final ids
	 */
	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		return Collections.unmodifiableMap(idsByFinalId);
	}

	/**
	 * Register id of a web model element
	 * 
	 * @param elem the elem
	 */
	protected final void registerId(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		// Elements without an id, or with an empty id, are left out of both id indices.
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder("Registering id= '").append(id).append("'").toString());
				LOG.trace(modelElem);
			}
			// A second element with the same id replaces the first here. Its id is still added
			// only once to the final-id set.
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

	/**
	 * Register ids of a web model element
	 * 
	 * @param elem the elem
	 */
	protected final void registerIds(Element elem) {
		// Registration is pre-order over element children only. Text and other nodes are ignored.
		registerId(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerIds((Element) node);
			}
		}
	}

	/**
	 * Unregister a web model element id
	 * 
	 * @param elem the elem
	 */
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
				LOG.trace(new StringBuilder("Unregistering id= '").append(id).append("'")
						.toString());
				LOG.trace(modelElem);
			}
			// The entry is removed only if it still points to this element. This keeps a newer
			// element that took over the id registered.
			if (elementsById.get(id) == modelElem) {
				elementsById.remove(id);
			}
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			if (ids != null && !elementsById.containsKey(id)) {
				ids.remove(id);
				// Empty groups are dropped, so the final-id map holds no stale keys.
				if (ids.isEmpty()) {
					idsByFinalId.remove(finalId);
				}
			}
		}
	}

	/**
	 * Unregister a web model element ids
	 * 
	 * @param elem the elem
	 */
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

	/**
	 * Register a web model element qname
	 * 
	 * @param elem the elem
	 */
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
			LOG.trace(new StringBuilder("Registering qname= '").append(qname).append("'")
					.toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems == null) {
			elems = new HashSet<IMFElement>();
			elementsByQName.put(qname, elems);
		}
		elems.add(modelElem);
		// This counts registrations by qname, and getChildrenCountDeeply reports it.
		fChildrenCountDeeply++;
	}

	/**
	 * Register web model elements qname
	 * 
	 * @param elem the elem
	 */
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
	 * Register keys
	 * 
	 * @param elem the elem
	 */
	protected final void registerKeys(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		// The element is registered under its prefixed name string before its children are
		// visited.
		xpathKeyCache.register(modelElem, elem.getQualifiedName());
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerKeys((Element) node);
			}
		}
	}

	/**
	 * Unregister qname
	 * 
	 * @param elem the elem
	 */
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
			LOG.trace(new StringBuilder("Unregistering qname= '").append(qname).append("'")
					.toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems != null) {
			// Unlike the id index, an emptied set stays in the map. A lookup for that qname then
			// returns an empty view.
			elems.remove(modelElem);
			fChildrenCountDeeply--;
		}
	}

	/**
	 * Unregister web model elements qname
	 * 
	 * @param elem the elem
	 */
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

	/**
	 * Unregister keys
	 * 
	 * @param elem the elem
	 */
	protected final void unregisterKeys(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		// Key entries are removed by element alone, whatever names it was registered under.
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
	 * Affect keys
	 * 
	 * @param attributeQName the attribute qname
	 * @param elem the elem
	 * @return true, if affect keys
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
	 * Sets the element expander
	 * 
	 * @param expander the expander
	 * @see com.cyderex.ide.model.IAreaProject#setElementExpander(com.cyderex.commons.mf.IMFExpander)
	 */
	@Override
	public void setElementExpander(IMFExpander expander) {
		mfExpander = expander;
		// The DOM document receives the expander only if it can also expand elements. Otherwise
		// the document's expander is cleared, so an earlier one does not stay active. The
		// model-level expander is stored either way.
		if (getDOMDocument() instanceof IExpandableDocument) {
			if (mfExpander instanceof IElementExpander) {
				((IExpandableDocument) getDOMDocument()).setElementExpander(expander);
			} else {
				((IExpandableDocument) getDOMDocument()).setElementExpander(null);
			}
		}
	}

	/**
	 * Gets the element expander
	 * 
	 * @return the element expander
	 */
	public IMFExpander getElementExpander() {
		return mfExpander;
	}

	/**
	 * Gets the children count deeply
	 * 
	 * @return the children count deeply
	 */
	public final long getChildrenCountDeeply() {
		return fChildrenCountDeeply;
	}

}
