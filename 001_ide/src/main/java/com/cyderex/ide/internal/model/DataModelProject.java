/*
 * Adds to a DataModel the project-wide indexes of its element tree: id to element, final id to the
 * full ids sharing it, qualified name to elements, and XPath keys. Callers must register each
 * subtree to make it findable, and unregister it to drop it. The single-element methods ignore
 * elements that bind to null, and the recursive ones descend through child elements only. The
 * model updater and an optional id provider are held here as well.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.XPathKeyCache;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IDataModelProject;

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

public class DataModelProject extends DataModel implements IDataModelProject {

	public DataModelProject(final Element elem, final String modelId) {
		super(elem, modelId);
	}

	/**
	 * One element per id. registering a second element with the same id silently takes over the
	 * entry.
	 */
	private final Map<String, IMFElement> elementsById = new HashMap<String, IMFElement>();

	/**
	 * For each final id, the set of full ids that reduce to it. A set is removed from the map as
	 * soon as its last id is unregistered.
	 */
	private final Map<String, Set<String>> idsByFinalId = new HashMap<String, Set<String>>();

	/**
	 * Per-QName element sets. These are never removed from the map, only emptied.
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = new HashMap<QName, Set<IMFElement>>();

	/**
	 * Built from the webml key set held by MFRegistry.
	 */
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry
			.getKeySet("webml"));

	private final MFUpdater modelUpdater = new MFUpdater("webml", this);
	/**
	 * Stays null until setIdProvider assigns it.
	 */
	private IMFIdProvider idProvider;

	public final MFUpdater getModelUpdater() {
		return this.modelUpdater;
	}

	public final IMFIdProvider getIdProvider() {
		return this.idProvider;
	}

	public final void setIdProvider(IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}

	public final IMFElement getElementById(String id) {
		if (id == null)
			return null;
		return this.elementsById.get(id);
	}

	/**
	 * A new set each call, so duplicates from one element under several ids collapse.
	 */
	public final Collection<IMFElement> getElementsWithId() {
		return new HashSet<IMFElement>(this.elementsById.values());
	}

	public final Set<IMFElement> getElementsByQName(String qname) {
		if (qname == null)
			return null;
		Set<IMFElement> elems = this.elementsByQName.get(getQName(qname));
		// The explicit type argument lets the empty set match the declared return type in the
		// conditional expression. Callers get either a read-only live view or an empty set.
		return elems != null ? Collections.unmodifiableSet(elems) : Collections.<IMFElement>emptySet();
	}

	/**
	 * Whitespace-separated ids are resolved in token order and unknown ones are left out. A null
	 * argument makes StringTokenizer throw NullPointerException.
	 */
	public final List<IMFElement> getElementsById(String ids) {
		List<IMFElement> elems = new ArrayList<IMFElement>();
		StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();
			IMFElement elem = this.elementsById.get(id);
			if (elem != null)
				elems.add(elem);
		}
		return elems;
	}

	/**
	 * For example, "Entity Relationship" returns every registered Entity element followed by every
	 * Relationship element.
	 */
	public final List<IMFElement> getElementsByQNames(String qnames) {
		List<IMFElement> elems = new ArrayList<IMFElement>();
		StringTokenizer tokenizer = new StringTokenizer(qnames, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String qname = tokenizer.nextToken();
			Set<IMFElement> qelems = this.elementsByQName.get(getQName(qname));
			if (qelems != null)
				elems.addAll(qelems);
		}
		return elems;
	}

	public final List<IMFElement> getElementsByKey(String name, String value) {
		return new ArrayList<IMFElement>(this.xpathKeyCache.get(name, value));
	}

	/**
	 * The argument is first reduced with getFinalId, so any id with the same final id gives the
	 * same answer.
	 */
	public final Set<String> getIdsByFinalId(String id) {
		String finalId = getFinalId(id);
		Set<String> ids = this.idsByFinalId.get(finalId);
		if (ids != null)
			return new HashSet<String>(ids);
		return new HashSet<String>();
	}

	/**
	 * Read-only at the top level, but each value is the same set object this class mutates.
	 */
	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		return Collections.unmodifiableMap(new HashMap<String, Set<String>>(
				this.idsByFinalId));
	}

	public final void registerId(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		// Elements without a non-empty id are bound but not indexed by id.
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder("Registering id= '").append(id)
						.append("'").toString());
				LOG.trace(modelElem);
			}
			// No check for an existing entry, so this replaces the element of a duplicate id. The
			// id string is also added to its final-id group, where the set ignores repeats.
			this.elementsById.put(id, modelElem);
			String finalId = getFinalId(id);
			Set<String> ids = this.idsByFinalId.get(finalId);
			if (ids == null) {
				ids = new HashSet<String>();
				this.idsByFinalId.put(finalId, ids);
			}
			ids.add(id);
		}
	}

	/**
	 * elem must be non-null because its children are read after registerId returns. Only Element
	 * nodes are descended into.
	 */
	public final void registerIds(final Element elem) {
		registerId(elem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			Node node = elem.node(i);
			if ((node instanceof Element))
				registerIds((Element) node);
		}
	}

	public final void unregisterId(final Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder("Unregistering id= '").append(id)
						.append("'").toString());
				LOG.trace(modelElem);
			}
			// An identity check: if another element now holds this id, leave the indexes as they
			// are.
			if (this.elementsById.get(id) != modelElem)
				return;
			this.elementsById.remove(id);
			String finalId = getFinalId(id);
			Set<String> ids = this.idsByFinalId.get(finalId);
			if (ids != null) {
				ids.remove(id);
				if (ids.isEmpty())
					this.idsByFinalId.remove(finalId);
			}
		}
	}

	public final void unregisterIds(final Element elem) {
		unregisterId(elem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			Node node = elem.node(i);
			if ((node instanceof Element))
				unregisterIds((Element) node);
		}
	}

	public final void registerQName(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace(new StringBuilder("Registering qname= '").append(qname)
					.append("'").toString());
			LOG.trace(modelElem);
		}
		// The set for a name is created on its first registration and then reused.
		Set<IMFElement> elems = this.elementsByQName.get(qname);
		if (elems == null) {
			elems = new HashSet<IMFElement>();
			this.elementsByQName.put(qname, elems);
		}
		elems.add(modelElem);
	}

	public final void registerQNames(Element elem) {
		registerQName(elem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			Node node = elem.node(i);
			if ((node instanceof Element))
				registerQNames((Element) node);
		}
	}

	public final void registerKeys(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		// Indexed under the prefixed name, such as db:Database.
		this.xpathKeyCache.register(modelElem, elem.getQualifiedName());
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			Node node = elem.node(i);
			if ((node instanceof Element))
				registerKeys((Element) node);
		}
	}

	public final void unregisterQName(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace(new StringBuilder("Unregistering qname= '").append(qname)
					.append("'").toString());
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = this.elementsByQName.get(qname);
		if (elems != null)
			elems.remove(modelElem);
	}

	public final void unregisterQNames(Element elem) {
		unregisterQName(elem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			Node node = elem.node(i);
			if ((node instanceof Element))
				unregisterQNames((Element) node);
		}
	}

	/**
	 * Unregistration is by model element alone, then repeated for each child element.
	 */
	public final void unregisterKeys(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		this.xpathKeyCache.unregister(modelElem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			Node node = elem.node(i);
			if ((node instanceof Element))
				unregisterKeys((Element) node);
		}
	}
	

  /**
   * Always false for this type, in contrast to ContentModuleProject.
   */
  public boolean isLeafRootElement() {
	  return false;
  }
}
