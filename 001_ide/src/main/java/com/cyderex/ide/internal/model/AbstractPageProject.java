/*
 * Project-level root of a webml page model that keeps in-memory indexes over its DOM subtree.
 * Model elements are indexed by id and by qualified name, ids are grouped by getFinalId, and an
 * XPath key cache is built from the "webml" key set. The protected register and unregister methods
 * bind each DOM element to its model element before touching an index, and their plural forms also
 * walk all descendant elements. Lookups read only these indexes, so an element that was never
 * registered is not found. The project also holds the model updater, the id provider and the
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
import com.cyderex.ide.model.IAbstractPageProject;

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

public final class AbstractPageProject extends AbstractPage implements
        IAbstractPageProject {

    //
    // Members
    //

    private final Map<String, IMFElement> elementsById = Maps.newHashMap();

    /**
     * Groups every registered id under the value getFinalId returns for it: ids a and b sharing
     * final id F give F -> {a, b}.
     */
    private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();

    /**
     * Each qualified name maps to the set of model elements registered with it; a set stays in the
     * map even after it is emptied.
     */
    private final Map<QName, Set<IMFElement>> elementsByQName = Maps
            .newHashMap();

    /**
     * Built once from the key definitions registered for "webml"; it serves getElementsByKey,
     * registerKeys, unregisterKeys and affectKeys.
     */
    private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry
            .getKeySet("webml"));

    private final MFUpdater modelUpdater = new MFUpdater("webml", this); //$NON-NLS-1$

    private IMFIdProvider idProvider;

    private IMFExpander mfExpander;

    /** Number of elements registered by qualified name */
    private long fChildrenCountDeeply;

    //
    // Constructor
    //
    
    public AbstractPageProject(Element elem, String modelId) {
        super(elem, modelId);
    }

    //
    // Public Methods From IMFProject
    //

    /* (non-Javadoc)
     * @see com.cyderex.commons.mf.IMFProject#getModelUpdater()
     */
    public final MFUpdater getModelUpdater() {
        return modelUpdater;
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.mf.IMFProject#getIdProvider()
     */
    public final IMFIdProvider getIdProvider() {
        return idProvider;
    }

    public final void setIdProvider(IMFIdProvider idProvider) {
        this.idProvider = idProvider;
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.mf.IMFProject#getElementById(java.lang.String)
     */
    public final IMFElement getElementById(String id) {
        // A null id returns null; otherwise only ids registered through registerId are found.
        if (id == null) {
            return null;
        }
        return elementsById.get(id);
    }

    public final Collection<IMFElement> getElementsWithId() {
        // A read-only live view, so later registrations and removals show through it.
        return Collections.unmodifiableCollection(elementsById.values());
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.mf.IMFProject#getElementsByQualifiedName(java.lang.String)
     */
    @SuppressWarnings("unchecked")
    public final <T extends IMFElement> Set<T> getElementsByQualifiedName(
            String qualifiedName) {
        // A null name throws NullPointerException. The result is a read-only view of the index, or
        // an empty set when nothing was registered under that name.
        Preconditions.checkNotNull(qualifiedName);
        Set<T> elems = (Set<T>) elementsByQName.get(getQName(qualifiedName));
        if (elems != null) {
            return Collections.unmodifiableSet(elems);
        }
        return Collections.emptySet();
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.mf.IMFProject#getElementsById(java.lang.String)
     */
    public final List<IMFElement> getElementsById(String ids) {
        // Splits on spaces, tabs and line breaks and keeps token order. Unknown ids are dropped
        // and a repeated id repeats its element: "p1 x p1" gives [p1, p1] when x is unknown.
        List<IMFElement> elems = Lists.newArrayList();
        for (StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r"); //$NON-NLS-1$
        tokenizer.hasMoreTokens(); ) {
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
        // Concatenates the registered elements of each whitespace-separated name; order within one
        // name follows a HashSet and is unspecified.
        List<IMFElement> elems = Lists.newArrayList();
        for (StringTokenizer tokenizer = new StringTokenizer(qualifiedNames,
                " \t\n\r"); //$NON-NLS-1$
        tokenizer.hasMoreTokens(); ) {
            String qname = tokenizer.nextToken();
            Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
            if (qelems != null) {
                elems.addAll(qelems);
            }
        }
        return elems;
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.mf.IMFProject#getElementsByKey(java.lang.String, java.lang.String)
     */
    public final List<IMFElement> getElementsByKey(String name, String value) {
        // The cache result is copied into a new list, so callers may change the list without
        // affecting the cache.
        return Lists.newArrayList(xpathKeyCache.get(name, value));
    }

    /* (non-Javadoc)
     * @see com.cyderex.ide.model.IProjectContextData#getIdsByFinalId(java.lang.String)
     */
    public final Set<String> getIdsByFinalId(String id) {
        // The id is normalised with getFinalId first, so any id sharing that final id returns the
        // whole group as a read-only view.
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
        // Elements that bind maps to no model element are skipped, as are elements without an id
        // or with an empty one.
        IMFElement modelElem = bind(elem);
        if (modelElem == null) {
            return;
        }
        String id = elem.attributeValue("id", ""); //$NON-NLS-1$ //$NON-NLS-2$
        if (!id.equals("")) { //$NON-NLS-1$
            if (LOG.isTraceEnabled()) {
                LOG.trace("Registering id= '" + id + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                LOG.trace(modelElem);
            }
            // A later element with the same id replaces the earlier one in elementsById, and the
            // id is kept only once in its final-id group.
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
     * Registers this element, then recurses into child elements only, skipping text and other
     * nodes; elem must not be null.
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

    protected final void unregisterId(Element elem) {
        if (elem == null) {
            return;
        }
        IMFElement modelElem = bind(elem);
        if (modelElem == null) {
            return;
        }
        String id = elem.attributeValue("id", ""); //$NON-NLS-1$ //$NON-NLS-2$
        if (!id.equals("")) { //$NON-NLS-1$
            if (LOG.isTraceEnabled()) {
                LOG.trace("Unregistering id= '" + id + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                LOG.trace(modelElem);
            }
            // The entry is removed only if the id still maps to this very model element, so an
            // entry taken over by a newer element survives.
            if (elementsById.get(id) == modelElem) {
                elementsById.remove(id);
            }
            String finalId = getFinalId(id);
            Set<String> ids = idsByFinalId.get(finalId);
            // The id leaves its group only once no element holds it, and an emptied group is
            // dropped: F -> {a, b} becomes F -> {b}, then disappears after b.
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
            LOG.trace("Registering qname= '" + qname + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            LOG.trace(modelElem);
        }
        Set<IMFElement> elems = elementsByQName.get(qname);
        if (elems == null) {
            elems = new HashSet<IMFElement>();
            elementsByQName.put(qname, elems);
        }
        elems.add(modelElem);
        // The counter rises by one for each registration and is reported by
        // getChildrenCountDeeply.
        ++fChildrenCountDeeply;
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
     * Unlike the id and qname walks, a null element or one that bind cannot map stops the walk
     * here, so its descendants are not keyed either.
     */
    protected final void registerKeys(Element elem) {
        if (elem == null) {
            return;
        }
        IMFElement modelElem = bind(elem);
        if (modelElem == null) {
            return;
        }
        // Keys are registered under the element's qualified name as written in the document,
        // prefix included.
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
            LOG.trace("Unregistering qname= '" + qname + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            LOG.trace(modelElem);
        }
        Set<IMFElement> elems = elementsByQName.get(qname);
        // Only the element is removed from the set, which stays in the map even when empty; the
        // counter is lowered whenever a set exists for the name.
        if (elems != null) {
            elems.remove(modelElem);
            --fChildrenCountDeeply;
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
        // The cache is given only the model element, not the qualified name used at registration.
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
        // Asks the cache whether a change to the named attribute of this element touches any key;
        // null or unbound elements give false.
        return xpathKeyCache.affectKeys(attributeQName, modelElem);
    }

    @Override
    public void setElementExpander(IMFExpander expander) {
        mfExpander = expander;
        // The expander is always stored. The DOM document receives it only when the document is
        // expandable and the expander is also an IElementExpander; otherwise the document's
        // expander is reset to null.
        if (getDOMDocument() instanceof IExpandableDocument) {
            if (mfExpander instanceof IElementExpander) {
                ((IExpandableDocument) getDOMDocument())
                        .setElementExpander(expander);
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
