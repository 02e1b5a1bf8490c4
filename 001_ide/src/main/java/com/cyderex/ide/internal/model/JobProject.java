/*
 * Root model element that keeps in-memory indexes over the whole element tree: elements by id, ids
 * grouped by final id, elements by qualified name, and an XPath key cache. The register and
 * unregister methods are called on subtrees as they enter or leave the model. Each plural form
 * recurses depth-first over child elements, so the indexes stay in step only if every added
 * subtree is registered and every removed one is unregistered. Lookups read these indexes instead
 * of walking the DOM. The project also owns the model updater, id provider and expander for this
 * model.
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
import com.cyderex.ide.model.IJobProject;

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

public final class JobProject extends Job implements IJobProject {

  public JobProject(Element elem, String modelId) {
    super(elem, modelId);
  }

  /**
   * Holds the last element registered for each id; a duplicate id overwrites the earlier entry.
   */
  private final Map<String, IMFElement> elementsById = Maps.newHashMap();

  /**
   * Groups every registered raw id under the value getFinalId gives for it; a group is removed
   * once it is empty.
   */
  private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();

  /**
   * Sets of bound elements per qualified name; sets that become empty stay in the map.
   */
  private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();

  private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));

  private final MFUpdater modelUpdater = new MFUpdater("webml", this);

  private IMFIdProvider idProvider;

  private IMFExpander mfExpander;

  /**
   * Net count of registerQName calls, minus the unregisterQName calls that found a set for the
   * element's name.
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
   * A null id short-circuits to null without reaching the map.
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
   * The cast is unchecked: the caller picks T and may get a ClassCastException later if the set
   * holds other types. The returned set is a read-only view, so later registrations show through
   * it.
   */
  @SuppressWarnings("unchecked")
  public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
    Preconditions.checkNotNull(qualifiedName);
    Set<T> elems = (Set<T>) elementsByQName.get(getQName(qualifiedName));
    if (elems != null) {
      return Collections.unmodifiableSet(elems);
    }
    return Collections.emptySet();
  }

  /**
   * Splits the string on spaces, tabs and line breaks and returns matches in token order. Unknown
   * ids are skipped and a repeated id yields its element twice, so "a b a" with both ids known
   * gives three entries.
   */
  public final List<IMFElement> getElementsById(String ids) {
    List<IMFElement> elems = Lists.newArrayList();
    for (StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r"); tokenizer.hasMoreTokens();) {
      String id = tokenizer.nextToken();
      IMFElement elem = elementsById.get(id);
      if (elem != null) {
        elems.add(elem);
      }
    }
    return elems;
  }

  protected final List<IMFElement> getElementsByQualifiedNames(String qualifiedNames) {
    List<IMFElement> elems = Lists.newArrayList();
    for (StringTokenizer tokenizer = new StringTokenizer(qualifiedNames, " \t\n\r"); tokenizer.hasMoreTokens();) {
      String qname = tokenizer.nextToken();
      Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
      if (qelems != null) {
        elems.addAll(qelems);
      }
    }
    return elems;
  }

  public final List<IMFElement> getElementsByKey(String name, String value) {
    return Lists.newArrayList(xpathKeyCache.get(name, value));
  }

  /**
   * The argument is first reduced with getFinalId, so any raw id with the same final id finds the
   * same group.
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
   * Skips the element when it does not bind or its id attribute is missing or empty. Registering
   * an id that is already present replaces the older element in elementsById, and the raw id stays
   * once in its final-id group.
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
        LOG.trace(new StringBuilder("Registering id= '").append(id).append("'").toString());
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
   * Registers the element, then its child elements depth-first; children are still visited when
   * the parent had no id or did not bind.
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
    String id = elem.attributeValue("id", "");
    if (!id.equals("")) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(new StringBuilder("Unregistering id= '").append(id).append("'").toString());
        LOG.trace(modelElem);
      }
      // Removes the id only while it still maps to this element, so unregistering a stale element
      // does not drop a newer one. Example: A and then B are registered with id x, then A is
      // unregistered; x still maps to B and stays in its final-id group.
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
      LOG.trace(new StringBuilder("Registering qname= '").append(qname).append("'").toString());
      LOG.trace(modelElem);
    }
    Set<IMFElement> elems = elementsByQName.get(qname);
    if (elems == null) {
      elems = new HashSet<IMFElement>();
      elementsByQName.put(qname, elems);
    }
    elems.add(modelElem);
    // Counts on every call, including when the element was already in the set.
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

  /**
   * Unlike the id and qname walkers, the recursion here comes after the bind check, so a whole
   * child subtree is skipped when its parent does not bind.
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
      LOG.trace(new StringBuilder("Unregistering qname= '").append(qname).append("'").toString());
      LOG.trace(modelElem);
    }
    Set<IMFElement> elems = elementsByQName.get(qname);
    if (elems != null) {
      // The counter drops whenever a set exists for the name, whether or not the element was in
      // it.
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

  /**
   * Returns false when the element is null or does not bind; otherwise it returns the key cache's
   * answer for this attribute and element.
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
   * The expander is always stored. On an expandable DOM document it is also installed when it
   * implements IElementExpander; any other value, null included, clears the document's expander.
   */
  public void setElementExpander(IMFExpander expander) {
    this.mfExpander = expander;
    if (getDOMDocument() instanceof IExpandableDocument) {
      if (mfExpander instanceof IElementExpander) {
        ((IExpandableDocument) getDOMDocument()).setElementExpander((IElementExpander) expander);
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
