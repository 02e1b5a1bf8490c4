/*
 * Builds lookup indexes over a service view document: elements by id attribute, by element QName,
 * and by key through an XPathKeyCache. Recursive register and unregister walks bind each dom4j
 * element to its model element and then update one index. The getters read only those indexes, so
 * lookups find a subtree only after it has been registered. The class also owns the model updater
 * and stores the id provider and the element expander.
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
import com.cyderex.ide.model.IServiceViewProject;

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

public final class ServiceViewProject
	extends ServiceView
	implements IServiceViewProject
{

	public ServiceViewProject(Element elem, String modelId) {
		super(elem, modelId);
	}

    /**
     * Holds at most one model element per id; the most recent registration wins.
     */
    private final Map<String, IMFElement> elementsById = Maps.newHashMap();
    /**
     * Collects ids under their getFinalId result; an emptied group is taken out of the map.
     */
    private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();
    /**
     * Sets stay in the map once created, so a name whose elements were all unregistered keeps an
     * empty set.
     */
    private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));
	private final MFUpdater modelUpdater = new MFUpdater("webml", this);
	private IMFIdProvider idProvider;
	private IMFExpander mfExpander;
    /**
     * Counts registerQName calls that bound an element, minus unregisterQName calls that found a
     * set for the name.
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

	public final IMFElement getElementById(String id) {
		if(id == null) {
			return null;
		}
		return elementsById.get(id);
	}

	public final Collection<IMFElement> getElementsWithId() {
		// Gives a read-only view backed by the map, not a copy.
		return Collections.unmodifiableCollection(elementsById.values());
	}

	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(
			String qualifiedName)
	{
		Preconditions.checkNotNull(qualifiedName);
		// The cast does not check the stored elements against T; a wrong T fails only when an
		// element is used.
		Set<T> elems = (Set<T>) (Set<?>) elementsByQName.get(getQName(qualifiedName));
		if (elems != null) {
			return Collections.unmodifiableSet(elems);
		}
		return Collections.emptySet();
	}

    /**
     * Splits on whitespace and keeps token order. For ids "p q z" where z is unknown, the result
     * is [p, q].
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

	protected final List<IMFElement> getElementsByQualifiedNames(
			String qualifiedNames)
	{
    	List<IMFElement> elems = Lists.newArrayList();
    	StringTokenizer tokenizer = new StringTokenizer(qualifiedNames, " \t\n\r");
    	while (tokenizer.hasMoreTokens()) {
    		String qname = tokenizer.nextToken();
    		// Appends each token's full set: repeating a token repeats its elements, and order
    		// inside a set follows hashing.
    		Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
    		if (qelems != null) {
    			elems.addAll(qelems);
    		}
    	}
    	return elems;
    }

	public final List<IMFElement> getElementsByKey(String name, String value) {
		// Wraps the cache result in a fresh list the caller owns.
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}

	public final Set<String> getIdsByFinalId(String id) {
		// Reducing the argument with getFinalId first means that any id sharing the final id
		// selects the same live group.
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
		// Recursion continues into child elements even when registerId returned early for this
		// one.
		registerId(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerIds((Element)node);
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
			// The entry is removed only when it still maps to this element. If element D replaced
			// element C under id y, unregistering C keeps y mapped to D and in its group.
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
        int n = elem.nodeCount();
        for (int i = 0; i < n; i++) {
            Node node = elem.node(i);
            if (node instanceof Element) {
                unregisterIds((Element)node);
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
        fChildrenCountDeeply ++;
	}

	protected final void registerQNames(Element elem) {
		registerQName(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerQNames((Element)node);
			}
		}
	}

	protected final void registerKeys(Element elem) {
		if (elem == null) {
			return;
		}
		// An element that fails to bind ends the walk here, so none of its descendants reach the
		// key cache.
		IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}
		xpathKeyCache.register(modelElem, elem.getQualifiedName());
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerKeys((Element)node);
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
		// The decrement depends only on the set existing, not on whether the remove found the
		// element.
		if (elems != null) {
			elems.remove(modelElem);
			fChildrenCountDeeply --;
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
				unregisterKeys((Element)node);
			}
		}
	}

	/**
	 * A null or unbound element yields false; otherwise the key cache decides for this attribute
	 * name.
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
		// The field always takes the new expander. An expandable DOM document gets it only if it
		// is an IElementExpander; otherwise the document's expander is set to null.
		if(getDOMDocument() instanceof IExpandableDocument) {
			if(mfExpander instanceof IElementExpander) {
				((IExpandableDocument)getDOMDocument()).setElementExpander(expander);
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
