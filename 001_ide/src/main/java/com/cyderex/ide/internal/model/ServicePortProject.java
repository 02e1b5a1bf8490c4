/*
 * Keeps three indexes over the elements of this port's dom4j document: by id attribute, by element
 * QName, and by key through an XPathKeyCache. The recursive register and unregister walks bind
 * each dom4j element to its model element, then add it to or remove it from one index. The lookup
 * methods only read what those walks left behind, so a subtree must be registered in each index
 * before it can be found there. The class also holds the model updater, the id provider and the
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
import com.cyderex.ide.model.IServicePortProject;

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

public final class ServicePortProject
	extends ServicePort
	implements IServicePortProject
{

	public ServicePortProject(Element elem, String modelId) {
		super(elem, modelId);
	}

    /**
     * One entry per id value; if a second element registers the same id, it replaces the first.
     */
    private final Map<String, IMFElement> elementsById = Maps.newHashMap();
    /**
     * Groups ids under the result of getFinalId, so ids that share a final id are returned
     * together; a group is removed from the map once it becomes empty.
     */
    private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();
    /**
     * Sets are created on first use and are never removed from the map, even when unregistering
     * leaves them empty.
     */
    private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));
	private final MFUpdater modelUpdater = new MFUpdater("webml", this);
	private IMFIdProvider idProvider;
	private IMFExpander mfExpander;
    /**
     * Raised by each registerQName call that binds an element, and lowered by each unregisterQName
     * call that finds a set for the name.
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
		// Returns a read-only live view, so later registrations show through to the caller.
		return Collections.unmodifiableCollection(elementsById.values());
	}

	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(
			String qualifiedName)
	{
		Preconditions.checkNotNull(qualifiedName);
		// The double cast only re-types the stored set; nothing checks that its elements are
		// really of type T.
		Set<T> elems = (Set<T>) (Set<?>) elementsByQName.get(getQName(qualifiedName));
		if (elems != null) {
			return Collections.unmodifiableSet(elems);
		}
		return Collections.emptySet();
	}

    /**
     * Splits the string on spaces, tabs and line breaks. For "a  b x" with only a and b
     * registered, it returns [a, b] in token order and skips x.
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
    		// Each token's whole set is appended, so a repeated token adds its elements twice.
    		// Order within one set follows the hash set.
    		Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
    		if (qelems != null) {
    			elems.addAll(qelems);
    		}
    	}
    	return elems;
    }

	public final List<IMFElement> getElementsByKey(String name, String value) {
		// Copies the cache result into a new list, so the caller may change the list.
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}

	public final Set<String> getIdsByFinalId(String id) {
		// The argument is first reduced with getFinalId, so two ids with the same final id return
		// the same live set.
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
		// The children are visited even when registerId skipped this element for having no id or
		// no bound model element.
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
			// The mapping is removed only if it still points to this element. If element B has
			// since taken id x from element A, unregistering A leaves x mapped to B, and x stays
			// in its final-id group.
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
		// Unlike the id and name walks, an element that does not bind stops the walk, so its whole
		// subtree stays out of the key cache.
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
		// The counter drops whenever a set exists for the name, whether or not this element was in
		// it.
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
	 * Returns false for a null or unbound element; otherwise returns the key cache's answer for
	 * this attribute name and model element.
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
		// The expander is always kept here. An expandable document receives it only if it also
		// implements IElementExpander; any other expander sets the document's expander to null.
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
