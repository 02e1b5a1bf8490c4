/*
 * Master page that also serves as the root index of its model: it maps ids, final ids and QNames
 * to model elements, keeps an XPath key cache, and owns the model updater and id provider. The
 * register and unregister methods walk a dom4j subtree, bind each element to its model object and
 * add it to or remove it from one table. Lookups only see elements that were registered, so each
 * registerIds, registerQNames or registerKeys on an added subtree is paired with the matching
 * unregister call when that subtree leaves the model.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.XPathKeyCache;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IMasterPageProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

public class MasterPageProject 
extends MasterPage 
implements IMasterPageProject {

  public MasterPageProject(Element elem, String modelId) {
    super(elem, modelId);
  }

  
  /**
   * Holds one model element per id; registering the same id again replaces the earlier element.
   */
  private final Map<String, IMFElement> elementsById = new HashMap<String, IMFElement>();
  
  /**
   * Groups raw ids by the value getFinalId gives them, so several ids can share one entry; a group
   * is created on first use and dropped once it empties.
   */
  private final Map<String, Set<String>> idsByFinalId = new HashMap<String, Set<String>>();
  
  /**
   * A QName's set is created the first time it is registered and stays in the map even after
   * unregistering empties it.
   */
  private final Map<QName, Set<IMFElement>> elementsByQName = new HashMap<QName, Set<IMFElement>>();

  /**
   * Built from the key set MFRegistry holds for "webml" and filled only through registerKeys.
   */
  private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));
  
  /**
   * Created with this project as its root, so each project instance has its own updater.
   */
  private final MFUpdater modelUpdater = new MFUpdater("webml", this);
  
  public final MFUpdater getModelUpdater() {
    return modelUpdater;
  }
  
  /**
   * Null until setIdProvider is called.
   */
  private IMFIdProvider idProvider;
  
  public final IMFIdProvider getIdProvider() {
    return idProvider;
  }
  
  public final void setIdProvider(IMFIdProvider idProvider) {
    this.idProvider = idProvider;
  }

  @Override
  public final IMFElement getElementById(String id) {
    // A null id gives null without consulting the map.
    if (id == null) {
      return null;
    }
    return elementsById.get(id);
  }

  public final Collection<IMFElement> getElementsWithId() {
    // Copies the values into a new set, so later registrations do not change a result already
    // returned.
    return new HashSet<IMFElement>(elementsById.values());
  }

  public final Set<IMFElement> getElementsByQName(String qname) {
    // Null input gives null, while an unknown QName gives an empty set.
    if (qname == null) {
      return null;
    }
    // The returned set is a read-only view of the live index, so it does reflect later
    // registrations.
    Set<IMFElement> elems = elementsByQName.get(getQName(qname));
    if (elems != null) {
      return Collections.unmodifiableSet(elems);
    }
    return Collections.emptySet();
  }

  @Override
  public final List<IMFElement> getElementsById(String ids) {
    List<IMFElement> elems = new ArrayList<IMFElement>();
    // Ids are split on spaces, tabs and line breaks; unknown ids are skipped and repeated ids give
    // repeated entries, e.g. "a b a" with a and b registered yields [A, B, A].
    final StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r");
    while (tokenizer.hasMoreTokens()) {
      String id = tokenizer.nextToken();
      IMFElement elem = elementsById.get(id);
      if (elem != null) {
        elems.add(elem);
      }
    }
    return elems;
  }

  public final List<IMFElement> getElementsByQNames(String qnames) {
    List<IMFElement> elems = new ArrayList<IMFElement>();
    final StringTokenizer tokenizer = new StringTokenizer(qnames, " \t\n\r");
    while (tokenizer.hasMoreTokens()) {
      String qname = tokenizer.nextToken();
      // Each QName's elements come out in hash-set order, and a QName listed twice adds its
      // elements twice.
      Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
      if (qelems != null) {
        elems.addAll(qelems);
      }
    }
    return elems;
  }

  public final List<IMFElement> getElementsByKey(String name, String value) {
    return new ArrayList<IMFElement>(xpathKeyCache.get(name, value));
  }

  public final Set<String> getIdsByFinalId(String id) {
    // The id is reduced to its final id first, so every id sharing that final id is returned; the
    // result is a fresh copy, empty when nothing matches.
    String finalId = getFinalId(id);
    Set<String> ids = idsByFinalId.get(finalId);
    if (ids != null) {
      return new HashSet<String>(ids);
    }
    return new HashSet<String>();
  }

  public final Map<String, Set<String>> getIdsByFinalIdMap() {
    // Only the outer map is copied; its values are the same sets that registration and
    // unregistration change.
    return Collections.unmodifiableMap(new HashMap<String, Set<String>>(idsByFinalId));
  }

  public final void registerId(Element elem) {
    if (elem == null) {
      return;
    }
    // Nodes that do not bind to a model element are ignored.
    IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    // A missing id attribute defaults to the empty string, so such elements are not indexed by id.
    final String id = elem.attributeValue("id", "");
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
  
  public final void registerIds(Element elem) {
    registerId(elem);
    // Children are visited after the element itself, even when it did not bind; text and other
    // non-element nodes are skipped.
    for (int i = 0, n = elem.nodeCount(); i < n; i++) {
      final Node node = elem.node(i);
      if (node instanceof Element) {
        registerIds((Element)node);
      }
    }
  }
  
  public final void unregisterId(Element elem) {
    if (elem == null) {
      return;
    }
    final IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    final String id = elem.attributeValue("id", "");
    if (!id.equals("")) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Unregistering id= '" + id + "'");
        LOG.trace(modelElem);
      }
      // The id is removed only while it still maps to this element, so unregistering a node whose
      // id now belongs to another element leaves that newer mapping in place.
      if (elementsById.get(id) == modelElem) {
        elementsById.remove(id);
      }
      final String finalId = getFinalId(id);
      Set<String> ids = idsByFinalId.get(finalId);
      // The id leaves its final-id group only once no element maps to it; this also clears a group
      // entry whose id had no element left.
      if (ids != null && !elementsById.containsKey(id)) {
        ids.remove(id);
        if (ids.isEmpty()) {
          idsByFinalId.remove(finalId);
        }
      }
    }
  }

  public final void unregisterIds(Element elem) {
    unregisterId(elem);
    for (int i = 0, n = elem.nodeCount(); i < n; i++) {
      final Node node = elem.node(i);
      if (node instanceof Element) {
        unregisterIds((Element)node);
      }
    }
  }

  public final void registerQName(Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    final QName qname = elem.getQName();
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
  }

  public final void registerQNames(Element elem) {
    registerQName(elem);
    for (int i = 0, n = elem.nodeCount(); i < n; i++) {
      final Node node = elem.node(i);
      if (node instanceof Element) {
        registerQNames((Element)node);
      }
    }
  }

  public final void registerKeys(Element elem) {
    if (elem == null) {
      return;
    }
    final IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    // Keys are registered under the element's prefixed name string rather than its QName.
    xpathKeyCache.register(modelElem, elem.getQualifiedName());
    // Unlike registerIds, recursion stops at an element that does not bind, so its descendants get
    // no keys.
    for (int i = 0, n = elem.nodeCount(); i < n; i++) {
      final Node node = elem.node(i);
      if (node instanceof Element) {
        registerKeys((Element)node);
      }
    }
  }

  public final void unregisterQName(Element elem) {
    if (elem == null) {
      return;
    }
    IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    final QName qname = elem.getQName();
    if (LOG.isTraceEnabled()) {
      LOG.trace("Unregistering qname= '" + qname + "'");
      LOG.trace(modelElem);
    }
    Set<IMFElement> elems = elementsByQName.get(qname);
    if (elems != null) {
      // The set is kept in the map even when this leaves it empty.
      elems.remove(modelElem);
    }
  }

  public final void unregisterQNames(Element elem) {
    unregisterQName(elem);
    for (int i = 0, n = elem.nodeCount(); i < n; i++) {
      final Node node = elem.node(i);
      if (node instanceof Element) {
        unregisterQNames((Element)node);
      }
    }
  }

  public final void unregisterKeys(Element elem) {
    if (elem == null) {
      return;
    }
    final IMFElement modelElem = bind(elem);
    if (modelElem == null) {
      return;
    }
    // Removal needs only the model element; no name is passed.
    xpathKeyCache.unregister(modelElem);
    // As in registerKeys, the children of an unbound element are not visited.
    for (int i = 0, n = elem.nodeCount(); i < n; i++) {
      final Node node = elem.node(i);
      if (node instanceof Element) {
        unregisterKeys((Element)node);
      }
    }
  }

  /**
   * Always returns true for this class.
   */
  public boolean isLeafRootElement() {
    return true;
  }

}
