/*
 * Keeps in-memory indexes over a DOM-backed project model: elements by id attribute, id strings
 * grouped by the value getFinalId derives from each id, elements by qualified element name, and
 * keyed lookups through an XPath key cache. The protected register and unregister methods keep
 * these indexes in step with the DOM. Their plural forms walk an element and its descendant
 * elements depth-first, and each step first binds the DOM element to its model element and skips
 * it when none is bound. Public getters read the indexes and return read-only views or fresh
 * lists. The class also holds the model updater, the id provider and an element expander, which it
 * forwards to the DOM document when that document supports expansion.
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
import com.cyderex.ide.model.IWebViewProject;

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

public final class WebViewProject extends WebView implements IWebViewProject {
	public WebViewProject(Element inner, String outer) {
		super(inner, outer);
	}
	
	
	/***********************
	 *   MODEL UPDATER
	 ***********************/
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();
	/**
	 * Groups every registered id string under the final id computed for it, so several ids can
	 * share one entry; a group is removed once it becomes empty.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();
	/**
	 * Sets stay in the map even after unregisterQName empties them.
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();
	/**
	 * Built from the key set registered under "webml"; registerKeys fills it and getElementsByKey
	 * reads it.
	 */
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));
	
	private final MFUpdater modelUpdater = new MFUpdater("webml", this); 
	
	public final MFUpdater getModelUpdater() {
		return modelUpdater;
	}
	
	// IDs provider
	private IMFIdProvider idProvider;
	
	public final IMFIdProvider getIdProvider() {
		return idProvider;
	}

	public final void setIdProvider(IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}

	/***********************
	* MODEL EXPANSION
	***********************/

	// expander, expand all dependent elements of the given parent element
	private IMFExpander mfExpander;

	/**
	 * Returns a read-only view of the live set, so later registrations show through; an unknown
	 * name gives an empty set. The cast is unchecked, so T must match the elements stored under
	 * that name.
	 */
	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qname) {
		Preconditions.checkNotNull(qname);
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Set<T> elems = (Set<T>) (Set) elementsByQName.get(getQName(qname));
		if (elems != null) {
			return Collections.unmodifiableSet(elems);
		} 
		return  Collections.emptySet();
	}
	
	/**
	 * A null id returns null without a map lookup; unknown ids also give null.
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
     * Splits on spaces, tabs and line breaks and looks up each token; unknown ids are skipped and
     * repeats are kept, e.g. "a b a" with only a registered gives [a, a].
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
	 * Same tokenising as getElementsById, appending each name's elements in token order; order
	 * within one name follows HashSet iteration.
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
	
	public final List<IMFElement> getElementsByKey(String qualifiedName, String key) {
		// Copies the cache result into a new list, so callers may change it without touching the
		// cache.
		return Lists.newArrayList(xpathKeyCache.get(qualifiedName, key));
	}
	
	/**
	 * The id is first reduced to its final id, so every id sharing that final id returns the same
	 * group.
	 */
	public final Set<String> getIdsByFinalId(String id) {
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
	
	/**
	 * Only bound elements with a non-empty id attribute are indexed; a missing attribute defaults
	 * to "" and is skipped. A later element with the same id replaces the earlier one, while the
	 * id string is stored once in its group.
	 */
	protected final void registerId(Element elem) {
		if (elem == null) { return; }

		IMFElement modelElem = bind(elem);
		if (modelElem == null) { return; }
		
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

	/**
	 * Pre-order walk over child elements only; elem must not be null because nodeCount is called
	 * on it after registerId returns.
	 */
	protected final void registerIds(Element elem) {
		registerId(elem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerIds((Element) node);
			}
		}
	}	

	/**
	 * Removes the id entry only when it still points at this model element, so unregistering a
	 * replaced element does not evict its successor. The id leaves its final-id group only once
	 * elementsById no longer holds it.
	 */
	protected final void unregisterId(Element elem) {
		if (elem == null) { return; }

		IMFElement modelElem = bind(elem);
		if (modelElem == null) { return; }

		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Unregistering id= '" + id + "'");
				LOG.trace(modelElem);
			}
			if (elementsById.get(id) == modelElem) {
				elementsById.remove(id);
			}
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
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

	/**
	 * Creates the set on first use of a QName and counts one more element in fChildrenCountDeeply.
	 */
	protected final void registerQName(Element elem) {
		if (elem == null) { return; }

		IMFElement modelElem = bind(elem);
		if (modelElem == null) { return; }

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
		fChildrenCountDeeply ++;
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
	
	/**
	 * Registers the model element under its qualified name string. An unbound element returns
	 * before the loop, so its whole subtree is skipped, unlike the id and qname walks.
	 */
	protected final void registerKeys(Element elem) {
		if (elem == null) { return; }

		IMFElement modelElem = bind(elem);
		if (modelElem == null) { return; }

		xpathKeyCache.register(modelElem, elem.getQualifiedName());
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerKeys((Element) node);
			}
		}
	}
	
	/**
	 * The counter is decremented whenever a set exists for the QName.
	 */
	protected final void unregisterQName(Element elem) {
		if (elem == null) { return; }

		IMFElement modelElem = bind(elem);
		if (modelElem == null) { return; }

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
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterQNames((Element) node);
			}
		}
	}

	/**
	 * As in registerKeys, an unbound element stops the descent into its children.
	 */
	protected final void unregisterKeys(Element elem) {
		if (elem == null) { return; }

		IMFElement modelElem = bind(elem);
		if (modelElem == null) { return; }

		xpathKeyCache.unregister(modelElem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterKeys((Element) node);
			}
		}
	}
	
	/**
	 * Returns false for a null or unbound element; otherwise the answer comes from
	 * xpathKeyCache.affectKeys.
	 */
	protected final boolean affectKeys(String attributeQName, Element elem) {
		if (elem == null) { return false; }

		IMFElement modelElem = bind(elem);
		if (modelElem == null) { return false; }

		return xpathKeyCache.affectKeys(attributeQName, modelElem);
	}

	/**
	 * An expandable DOM document receives the expander only if it also implements
	 * IElementExpander; otherwise its expander is set to null, so it never keeps an earlier one.
	 */
	public void setElementExpander(IMFExpander mfExpander) {
		this.mfExpander = mfExpander;
		if (getDOMDocument() instanceof IExpandableDocument) {
			if (this.mfExpander instanceof IElementExpander) {
				((IExpandableDocument)getDOMDocument()).setElementExpander(mfExpander);
			} else {
				((IExpandableDocument)getDOMDocument()).setElementExpander(null);
			}
		}
	}

	public IMFExpander getElementExpander() {
		return mfExpander;
	}

	//==============================================================
	// Children count deeply
	//==============================================================
	
	private long fChildrenCountDeeply;
	
	public final long getChildrenCountDeeply() {
		return fChildrenCountDeeply;
	}

}
