/*
 * Acts as the root of a content module model and keeps indexes over the elements bound beneath it.
 * The indexes are by id attribute, by the key getFinalId derives from an id, by element qualified
 * name, and by XPath keys in an XPathKeyCache. The protected register and unregister methods walk
 * a DOM subtree recursively, bind each element to its model element, and add it to or remove it
 * from the matching index. The public getters read those indexes, mostly through read-only views.
 * It also holds the id provider, the model updater and the element expander, and passes the
 * expander to the DOM document when that document can take one.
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
import com.cyderex.ide.model.IContentModuleDefinitionProject;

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

public final class ContentModuleDefinitionProject extends ContentModuleDefinition implements IContentModuleDefinitionProject {

    public ContentModuleDefinitionProject(Element elem, String modelId) {
	super(elem, modelId);
    }

    /**
     * Maps each non-empty id attribute to the model element most recently registered with it.
     */
    private final Map<String, IMFElement> elementsById = Maps.newHashMap();
    /**
     * Groups ids under the key getFinalId derives from them, so several ids can share one final
     * id.
     */
    private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();
    private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();
    /**
     * Key cache built from the key set MFRegistry holds for webml and filled by registerKeys.
     */
    private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));
    private final MFUpdater modelUpdater = new MFUpdater("webml", this);
    private IMFIdProvider idProvider;
    private IMFExpander mfExpander;
    /**
     * Running count of qualified-name registrations minus unregistrations, read through
     * getChildrenCountDeeply.
     */
    private long fChildrenCountDeeply;

    public final MFUpdater getModelUpdater() {
	return modelUpdater;
    }
    
    @Override
    public final IMFIdProvider getIdProvider() {
	return idProvider;
    }
    
    public final void setIdProvider(final IMFIdProvider idProvider) {
	this.idProvider = idProvider;
    }

    @Override
    public final IMFElement getElementById(final String id) {
	// A null id returns null before the map is consulted.
	if (id == null) {
	    return null;
	}
	return elementsById.get(id);
    }

    @SuppressWarnings("unchecked")
    public final Collection<IMFElement> getElementsWithId() {
	// This is a read-only view over the map values, so ids registered later show through it.
	return Collections.unmodifiableCollection(elementsById.values());
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public final <T extends IMFElement> Set<T> getElementsByQualifiedName(final String qualifiedName) {
        Preconditions.checkNotNull(qualifiedName);
	// The name string is turned into a QName with getQName, and the stored set is cast to the
	// caller's element type without any check; the returned view is read-only but live.
	Set<T> elems = (Set<T>) (Set) elementsByQName.get(getQName(qualifiedName));
	if (elems != null) {
	    return Collections.unmodifiableSet(elems);
	}
	return Collections.emptySet();
    }
    
    @Override
    public final List<IMFElement> getElementsById(final String ids) {
	List<IMFElement> elems = Lists.newArrayList();
	// Splits on spaces, tabs and line breaks and keeps the given order. Unknown ids are dropped,
	// so "a x b" with x unregistered gives the elements of a and b.
	for (StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r"); tokenizer.hasMoreTokens(); ) {
	    String id = tokenizer.nextToken();
	    IMFElement elem = elementsById.get(id);
	    if (elem != null) {
		elems.add(elem);
	    }
	}
	return elems;
    }
    
    @SuppressWarnings("unused")
    protected final List<IMFElement> getElementsByQualifiedNames(final String qualifiedNames) {
	List<IMFElement> elems = Lists.newArrayList();
	// Each token adds its whole set, so a repeated name, as in "A A", puts the same elements in
	// the list twice.
	for (StringTokenizer tokenizer = new StringTokenizer(qualifiedNames, " \t\n\r"); tokenizer.hasMoreTokens(); ) {
	    String qname = tokenizer.nextToken();
	    Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
	    if (qelems != null) {
		elems.addAll(qelems);
	    }
	}
	return elems;
    }

    public final List<IMFElement> getElementsByKey(final String name, final String value) {
	// The cache result is copied into a new list, so the caller can change it.
	return Lists.newArrayList(xpathKeyCache.get(name, value));
    }
    
    @Override
    public final Set<String> getIdsByFinalId(final String id) {
	// The id is first mapped to its final id, so every id that shares that final id gets the same
	// set.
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
    
    protected final void registerId(final Element elem) {
	if (elem == null) {
	    return;
	}
	// Only elements that bind to a model element are indexed; a null or unbound element is
	// ignored.
	IMFElement modelElem = bind(elem);
	if (modelElem == null) {
	    return;
	}
	// A missing id attribute reads as empty and is not registered. A repeated id replaces the
	// earlier element in elementsById, while its id set still holds the id once.
	final String id = elem.attributeValue("id", "");
	if (!id.equals("")) {
	    if (LOG.isTraceEnabled()) {
		LOG.trace(new StringBuilder("Registering id= '").append(id).append("'").toString());
		LOG.trace(modelElem);
	    }
	    elementsById.put(id, modelElem);
	    final String finalId = getFinalId(id);
	    Set<String> ids = idsByFinalId.get(finalId);
	    if (ids == null) {
		ids = new HashSet<String>();
		idsByFinalId.put(finalId, ids);
	    }
	    ids.add(id);
	}
    }

    
    /**
     * Register Ids for model elements including elem and Descendent.
     */
    protected final void registerIds(final Element elem) {
	registerId(elem);
	// Child element nodes are visited depth first. An element that registerId ignores still has
	// its children walked.
	for (int i = 0, n = elem.nodeCount(); i < n; i++) {
	    Node node = elem.node(i);
	    if (node instanceof Element) {
		registerIds((Element) node);
	    }
	}
    }
    

    protected final void unregisterId(final Element elem) {
      if (elem == null) {
        return;
      }
      IMFElement modelElem = bind(elem);
      if (modelElem == null) {
        return;
      }
      final String id = elem.attributeValue("id", "");
      if (!id.equals("")) {
        if (LOG.isTraceEnabled()) {
          LOG.trace(new StringBuilder("Unregistering id= '").append(id).append("'").toString());
          LOG.trace(modelElem);
        }
        // The id is removed only if it still maps to this very element, so unregistering an older
        // element does not drop a newer one that reuses its id.
        if (elementsById.get(id) == modelElem) {
          elementsById.remove(id);
        }
        final String finalId = getFinalId(id);
        Set<String> ids = idsByFinalId.get(finalId);
        // The id leaves its final-id group only once no element holds it, and a group that becomes
        // empty is removed from the map.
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
  
  protected final void registerQName(final Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    // Indexed by the DOM element's QName, the same kind of key that getElementsByQualifiedName
    // builds with getQName.
    final QName qname = elem.getQName();
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("Registering qname= '").append(qname).append("'").toString());
      LOG.trace(modelElem);
    }
    Set<IMFElement> elems = elementsByQName.get(qname);
    if (elems == null) {
      elems = new HashSet<IMFElement>();
      elementsByQName.put(qname, elems);
    }
    elems.add(modelElem);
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

  protected final void registerKeys(final Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    // The element is keyed under its qualified name string. Unlike the id and qname walks, the
    // recursion below runs only when the element binds, so the children of an unbound element are
    // not keyed.
    xpathKeyCache.register(modelElem, elem.getQualifiedName());
    for (int i = 0, n = elem.nodeCount(); i < n; i++) {
      Node node = elem.node(i);
      if (node instanceof Element) {
           registerKeys((Element) node);
         }
       }
  }
  
  protected final void unregisterQName(final Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    final QName qname = elem.getQName();
    if (LOG.isTraceEnabled()) {
      LOG.trace(new StringBuilder("Unregistering qname= '").append(qname).append("'").toString());
      LOG.trace(modelElem);
    }
    Set<IMFElement> elems = elementsByQName.get(qname);
    if (elems != null) {
      elems.remove(modelElem);
      --fChildrenCountDeeply;
    }
  }
    
  protected final void unregisterQNames(final Element elem) {
    unregisterQName(elem);
    for (int i = 0, n = elem.nodeCount(); i < n; i++) {
      Node node = elem.node(i);
      if (node instanceof Element) {
           unregisterQNames((Element) node);
         }
       }
  }
  
  protected final void unregisterKeys(final Element elem) {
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
  
  protected final boolean affectKeys(String attributeQName, final Element elem) {
    if (elem == null) {
      return false;
    }
    IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return false;
    }

    // Asks the cache whether the named attribute takes part in a key of this element; a null or
    // unbound element answers false.
    return xpathKeyCache.affectKeys(attributeQName, modelElem);
  }
  
  @Override
  public void setElementExpander(IMFExpander expander) {
    // The expander is always stored here; the DOM document receives it only if the document is
    // expandable.
    this.mfExpander = expander;
    if (getDOMDocument() instanceof IExpandableDocument) {
      // An expander that is not also an IElementExpander clears the document's expander with null
      // instead.
      if (mfExpander instanceof IElementExpander) {
        ((IExpandableDocument) getDOMDocument()).setElementExpander(expander);
      } else {
        ((IExpandableDocument) getDOMDocument()).setElementExpander(null);
      }
    }
  }

  public IMFExpander getElementExpander() {
    return this.mfExpander;
  }
  
  public final long getChildrenCountDeeply() {
    return fChildrenCountDeeply;
  }
}
