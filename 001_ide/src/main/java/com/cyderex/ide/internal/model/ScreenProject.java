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
import com.cyderex.ide.model.IScreenProject;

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
 * An abstract representation of the whole webml document.
 */
public final class ScreenProject extends Screen implements IScreenProject {

	/**
	 * Creates a new WebML DOM element.
	 * 
	 * @param elem
	 *            The wrapped DOM element.
	 * @param modelId
	 *            The identifier of the model that contains this element.
	 */
	public ScreenProject( Element elem, String modelId ) {
		super(elem, modelId);
	}

	/**
	 * The map between elements id and the corresponding elements.
	 */
	private final Map<String,IMFElement> elementsById = Maps.newHashMap();
	/**
	 * The map between element final id and the corresponding element id.
	 */
	private final Map<String,Set<String>> idsByFinalId = Maps.newHashMap();
	/**
	 * The map between element qname and the corresponding elements.
	 */
	private final Map<QName,Set<IMFElement>> elementsByQName = Maps.newHashMap();
	/**
	 * The XPath key cache.
	 */
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));
	/**
	 * The model updater.
	 */
	private final MFUpdater modelUpdater = new MFUpdater("webml", this);
	/**
	 * The model identifier provider.
	 */
	private IMFIdProvider idProvider;
	/**
	 * The expander of elements.
	 */
	private IMFExpander mfExpander;
	/**
	 * Elements count
	 */
	private long fChildrenCountDeeply;
	
	/**
	 * Returns the model updater.
	 */
	public final MFUpdater getModelUpdater() {
		return modelUpdater;
	}

	/**
	 * Return the model identifier provider.
	 */
	public final IMFIdProvider getIdProvider() {
		return this.idProvider;
	}

	/**
	 * Set the model identifier provider.
	 */
	public final void setIdProvider(IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}

	/**
	 * Returns the model element associated to the given id, or null if there is no
	 * such an element.
	 * 
	 * @param id
	 *            The id of the model element to return.
	 */
	@Override
	public final IMFElement getElementById(String id) {
		// Null is answered with null before the map is consulted; an unknown id also yields null.
		if (id == null) {
			return null;
		}
		return this.elementsById.get(id);
	}
	
	public final Collection<IMFElement> getElementsWithId() {
		// Read-only view over the live map: it reflects later registrations and unregistrations.
		return Collections.unmodifiableCollection(this.elementsById.values());
	}

	@Override
	@SuppressWarnings("unchecked")
	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(final String qualifiedName) {
		// A null name fails at once with NullPointerException. The name goes through getQName, and
		// the result is a read-only view of the live set, so it changes as elements are
		// registered.
		Preconditions.checkNotNull(qualifiedName);
		final Set<T> elems = (Set<T>)elementsByQName.get(getQName(qualifiedName));
		if (elems != null) {
			return Collections.unmodifiableSet(elems);
		}
		return Collections.emptySet();
	}

	@Override
	public final List<IMFElement> getElementsById(String ids) {
		final List<IMFElement> elems = Lists.newArrayList();
		// ids is whitespace-separated; for example "a1  b2\tc3" gives a1, b2, c3. Unknown ids are
		// skipped, a repeated id adds its element once per occurrence, and order follows the
		// input.
		final StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			final String id = tokenizer.nextToken();
			final IMFElement elem = elementsById.get(id);
			if (elem != null) {
				elems.add(elem);
			}
		}
		return elems;
	}

	protected final List<IMFElement> getElementsByQualifiedNames(final String qualifiedNames) {
		final List<IMFElement> elems = Lists.newArrayList();
		// Same tokenizing as getElementsById. Elements of one name come in HashSet order, so their
		// relative order is not defined.
		final StringTokenizer tokenizer = new StringTokenizer(qualifiedNames, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			final String qname = tokenizer.nextToken();
			final Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
			if (qelems != null) {
				elems.addAll(qelems);
			}
		}
		return elems;
	}
	
	public final List<IMFElement> getElementsByKey(String name, String value) {
		// Copies the cached hits into a new list, so callers may change it without touching the
		// cache.
		return Lists.newArrayList(this.xpathKeyCache.get(name, value));
	}

	/**
	 * Returns the ids of elements that has the given id as final id, or an empty
	 * set in case of no elements.
	 * 
	 * @param id
	 *            The id of elements to return.
	 */
	public final Set<String> getIdsByFinalId(String id) {
		// The given id is reduced to its final id first, so all ids sharing that final id return
		// the same set.
		final String finalId = getFinalId(id);
		final Set<String> ids = idsByFinalId.get(finalId);
		if (ids != null) {
			return Collections.unmodifiableSet(ids);
		}
		return Collections.emptySet();
	}

	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		return Collections.unmodifiableMap(idsByFinalId);
	}

	/**
	 * Registers the given element id.
	 * 
	 * @param elem
	 *            The element to register.
	 */
	protected final void registerId(Element elem) {
		if (elem == null) {
			return;
		}
		// Elements that bind to no model element are skipped; a missing id attribute reads as ""
		// and is skipped too.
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
			// A repeated id replaces the earlier element in elementsById, while the set under its
			// final id holds the id once.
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

	/**
	 * Registers the ids associated to all the model elements included in the
	 * subtree rooted at the given element.
	 * 
	 * @param elem
	 *            The document element of the element subtree.
	 */
	protected final void registerIds(Element elem) {
		registerId(elem);
		// Registers the parent before its children; only Element nodes are followed, so text and
		// comment nodes are skipped.
		for (int n = elem.nodeCount(), i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerIds((Element) node);
			}
		}
	}

	/**
	 * Unregisters the given element id.
	 * 
	 * @param elem
	 *            The element to unregister.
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
				LOG.trace("Unregistering id= '" + id + "'");
				LOG.trace(modelElem);
			}
			// The id is removed only if it still maps to this element, so an element that later
			// took the same id keeps its entry.
			if (elementsById.get(id) == modelElem) {
				elementsById.remove(id);
			}
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			if (ids != null && !elementsById.containsKey(id)) {
				ids.remove(id);
				// Empty sets are dropped, so getIdsByFinalId falls back to the shared empty set.
				if (ids.isEmpty()) {
					idsByFinalId.remove(finalId);
				}
			}
		}
	}

	/**
	 * Unregisters the ids associated to all the model elements included in the
	 * subtree rooted at the given element.
	 * 
	 * @param elem
	 *            The document element of the element subtree.
	 */
	protected final void unregisterIds(Element elem) {
		unregisterId(elem);
		for (int n = elem.nodeCount(), i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterIds((Element) node);
			}
		}
	}

	/**
	 * Registers the given element qname.
	 * 
	 * @param elem
	 *            The element to register.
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
			LOG.trace("Registering qname= '" + qname + "'");
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems == null) {
			elems = new HashSet<>();
			elementsByQName.put(qname, elems);
		}
		elems.add(modelElem);
		// The deep count rises once per call that passes the binding check, whether or not the set
		// already held the element.
		fChildrenCountDeeply++;
	}

	/**
	 * Registers the qnames associated to all the model elements included in the
	 * subtree rooted at the given element.
	 * 
	 * @param elem
	 *            The document element of the element subtree.
	 */
	protected final void registerQNames(Element elem) {
		registerQName(elem);
		for (int n = elem.nodeCount(), i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerQNames((Element) node);
			}
		}
	}

	/**
	 * Registers keys associated to all the model elements included in the subtree
	 * rooted at the given element.
	 * 
	 * @param elem
	 *            The document element of the element subtree.
	 */
	protected final void registerKeys(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		// Unlike registerIds, an unbound element ends the walk here: its descendants get no keys
		// either.
		if (modelElem == null) {
			return;
		}
		// Keys are registered under the prefixed qualified name as a string, while the qname map
		// uses QName objects.
		this.xpathKeyCache.register(modelElem, elem.getQualifiedName());
		for (int n = elem.nodeCount(), i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerKeys((Element) node);
			}
		}
	}

	/**
	 * Unregisters the given element from registered qnames.
	 * 
	 * @param elem
	 *            The element to unregister.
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
			LOG.trace("Unregistering qname= '" + qname + "'");
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems != null) {
			// The count falls whenever a set for this qname exists; emptied sets stay in the map.
			elems.remove(modelElem);
			fChildrenCountDeeply--;
		}
	}

	/**
	 * Unregisters the qnames associated to all the model elements included in the
	 * subtree rooted at the given element.
	 * 
	 * @param elem
	 *            The document element of the element subtree.
	 */
	protected final void unregisterQNames(Element elem) {
		unregisterQName(elem);
		for (int n = elem.nodeCount(), i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterQNames((Element) node);
			}
		}
	}

	/**
	 * Unregisters keys associated to all the model elements included in the subtree
	 * rooted at the given element.
	 * 
	 * @param elem
	 *            The document element of the element subtree.
	 */
	protected final void unregisterKeys(Element elem) {
		if (elem == null) {
			return;
		}
		IMFElement modelElem = bind(elem);
		// As in registerKeys, an unbound element stops the walk, so its descendants stay in the
		// key cache.
		if (modelElem == null) {
			return;
		}
		this.xpathKeyCache.unregister(modelElem);
		for (int n = elem.nodeCount(), i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterKeys((Element) node);
			}
		}
	}

	/**
	 * Returns whether the given attribute of the given element affects the
	 * cached keys.
	 * 
	 * @param attributeQName
	 *            The attribute qualified name of keys of type @att = value
	 * @param elem
	 *            The element to check for affected keys.
	 */
	protected final boolean affectKeys(final String attributeQName, final Element elem) {
		if (elem == null) {
			return false;
		}
		// Null or unbound elements report false, meaning no cached key is affected.
		final IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return false;
		}
		return this.xpathKeyCache.affectKeys(attributeQName, modelElem);
	}

	
	public void setElementExpander(IMFExpander expander) {
		// The expander is always stored, but it reaches the DOM document only when the document is
		// expandable. An expander that is not an IElementExpander clears the document's expander
		// to null.
		this.mfExpander = expander;
		if(getDOMDocument() instanceof IExpandableDocument){
			if(mfExpander instanceof IElementExpander){
				((IExpandableDocument) getDOMDocument()).setElementExpander(expander);
			}else{
				((IExpandableDocument)getDOMDocument()).setElementExpander(null);
			}
		}
	}
	
	public IMFExpander getElementExpander(){
		return mfExpander;
	}
	
	/**
	 * Running total of qname registrations minus unregistrations, not a fresh count of the tree.
	 */
	public final long getChildrenCountDeeply(){
		return fChildrenCountDeeply;
	}

}
