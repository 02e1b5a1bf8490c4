/*
 * Keeps lookup indexes over a content module tree: by id, by final id, by qualified name and by
 * XPath key. Only the register methods fill the indexes and only the unregister methods empty
 * them. Each of these binds a dom4j element to its model element and skips it when binding gives
 * null, and the plural forms walk the whole subtree depth first. The query methods mostly return
 * copies or read-only views. The class also holds the model updater and an id provider.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.XPathKeyCache;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IContentModuleProject;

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

public class ContentModuleProject extends ContentModule implements
	IContentModuleProject {
	public ContentModuleProject(final Element elem, final String modelId) {
		super(elem, modelId);
	}

	/**
	 * Maps each id attribute value to its bound model element. A later registration of the same id
	 * replaces the earlier one.
	 */
	private final Map<String, IMFElement> elementsById = new HashMap<String, IMFElement>();

	/**
	 * Groups full ids by the result of getFinalId. registerId and unregisterId keep it in step
	 * with elementsById and drop groups that become empty.
	 */
	private final Map<String, Set<String>> idsByFinalId = new HashMap<String, Set<String>>();

	/**
	 * Elements per qualified name. Unlike idsByFinalId, sets that unregisterQName empties stay in
	 * the map.
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = new HashMap<QName, Set<IMFElement>>();

	/**
	 * Key index built from the key set registered in MFRegistry under webml, filled by
	 * registerKeys.
	 */
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry
			.getKeySet("webml"));

	/**
	 * Field initialisers run after the superclass constructor, so the updater receives this
	 * project once the superclass part is set up.
	 */
	private final MFUpdater modelUpdater = new MFUpdater("webml", this);
	/**
	 * Null until setIdProvider is called.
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

	public final Collection<IMFElement> getElementsWithId() {
		// Copying into a set lists an element registered under several ids only once, and later
		// registrations do not change the result.
		return new HashSet<IMFElement>(this.elementsById.values());
	}

	/**
	 * A null name gives null and an unregistered name gives an empty set. Otherwise the result is
	 * a read-only view that still reflects later registrations.
	 */
	public final Set<IMFElement> getElementsByQName(String qname) {
		if (qname == null)
			return null;
		Set<IMFElement> elems = this.elementsByQName.get(getQName(qname));
		if (elems != null)
			return Collections.unmodifiableSet(elems);
		return Collections.emptySet();
	}

	/**
	 * Splits on spaces, tabs and line breaks and looks up each token in order, skipping unknown
	 * ones. For example, "a b zz" with only a and b registered yields two elements, and a repeated
	 * token yields its element twice.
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
	 * Concatenates the sets for each whitespace-separated qualified name in token order. Order
	 * within one set follows hash order.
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

	public final Set<String> getIdsByFinalId(String id) {
		// Returns a fresh set, empty when no id shares the final id, so callers may change it
		// freely.
		String finalId = getFinalId(id);
		Set<String> ids = this.idsByFinalId.get(finalId);
		if (ids != null)
			return new HashSet<String>(ids);
		return new HashSet<String>();
	}

	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		// Only the outer map is copied. The inner sets are the live ones that register and
		// unregister keep changing.
		return Collections.unmodifiableMap(new HashMap<String, Set<String>>(
				this.idsByFinalId));
	}

	public final void registerId(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		// An absent id attribute and an empty one both read as the empty string and leave the id
		// indexes untouched.
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder("Registering id= '").append(id)
						.append("'").toString());
				LOG.trace(modelElem);
			}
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

	public final void registerIds(Element elem) {
		registerId(elem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			Node node = elem.node(i);
			if ((node instanceof Element))
				registerIds((Element) node);
		}
	}

	public final void unregisterId(Element elem) {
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
			// Removes the entry only while it still points at this element. If a newer element has
			// taken the id, unregistering the old one leaves both indexes unchanged.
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

	public final void unregisterIds(Element elem) {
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
		// Registers under the qualified name, prefix included. The recursion happens inside this
		// method rather than through a single-element variant.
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
	 * Always true for this type.
	 */
	public boolean isLeafRootElement() {
	  return true;
  }
}
