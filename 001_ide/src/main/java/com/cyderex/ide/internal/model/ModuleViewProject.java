/*
 * Maintains lookup indexes over the element tree of a project-level module view. The indexes map a
 * raw id to its model element, a final id to its raw ids, and a qualified name to its elements,
 * and a key cache answers key/value queries. Every register or unregister call binds an element to
 * its model element and recurses into descendant elements, so it is meant for the root of a
 * subtree being added or removed. Lookups read only these in-memory indexes, and each one sees
 * only what was registered into it.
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
import com.cyderex.ide.model.IModuleViewProject;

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
 * Project-level module view, keeping the id, qualified name and key indexes
 * of its elements.
 */
public final class ModuleViewProject extends ModuleView implements
		IModuleViewProject {
	public ModuleViewProject(Element elem, String id) {
		super(elem, id);
	}

	/**
	 * Raw id to the last element registered under it; registering another element with the same id
	 * overwrites the entry.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();
	/**
	 * Final id from getFinalId to the set of registered raw ids that share it.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();
	/**
	 * Qualified name to its elements; a set emptied by unregisterQName is left in place and reads
	 * as empty.
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();
	/**
	 * Key cache over the "webml" key set from MFRegistry, filled by registerKeys and queried by
	 * getElementsByKey and affectKeys.
	 */
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));
	private final MFUpdater modelUpdater = new MFUpdater("webml", this);

	public final MFUpdater getModelUpdater() {
		return this.modelUpdater;
	}

	private IMFIdProvider idProvider;

	@Override
	public final IMFIdProvider getIdProvider() {
		return this.idProvider;
	}

	public final void setIdProvider(IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}

	@Override
	public final IMFElement getElementById(String id) {
		if(id == null) {
			return null;
		}
		return elementsById.get(id);
	}

	public final Collection<IMFElement> getElementsWithId() {
		return Collections.unmodifiableCollection(this.elementsById.values());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qname) {
		Preconditions.checkNotNull(qname);
		// The unchecked cast leaves the choice of T to the caller, with no check on the stored
		// elements. The returned set is an unmodifiable view of the live set, so it changes as
		// elements are registered or removed.
		final Set<T> elems = (Set)this.elementsByQName.get(getQName(qname));
		return elems != null ? Collections.unmodifiableSet(elems) : Collections.<T>emptySet();
	}

	@Override
	public final List<IMFElement> getElementsById(final String ids) {
		final List<IMFElement> elems = Lists.newArrayList();
		// Splits on spaces, tabs and line breaks: for "a  b x" with a and b registered, the result
		// holds a's and b's elements in that order. Unknown ids are dropped, and a repeated id
		// adds its element again.
		final StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r");
		while(tokenizer.hasMoreTokens()) {
			final String id = tokenizer.nextToken();
			final IMFElement elem = elementsById.get(id);
			if(elem != null) {
				elems.add(elem);
			}
		}
		return elems;
	}

	protected final List<IMFElement> getElementsByQualifiedNames(final String qnames) {
		final List<IMFElement> elems = Lists.newArrayList();
		final StringTokenizer tokenizer = new StringTokenizer(qnames, " \t\n\r");
		while(tokenizer.hasMoreTokens()) {
			final String qname = tokenizer.nextToken();
			// Tokens go through getQName before lookup, and the matching sets are appended in
			// order, so a name listed twice contributes its elements twice.
			final Set<IMFElement> qelems = this.elementsByQName.get(getQName(qname));
			if(qelems != null) {
				elems.addAll(qelems);
			}
		}
		return elems;
	}

	public final List<IMFElement> getElementsByKey(String key, String value) {
		return Lists.newArrayList(this.xpathKeyCache.get(key, value));
	}

	@Override
	public final Set<String> getIdsByFinalId(String id) {
		// Normalising through getFinalId first means all raw ids with the same final id return the
		// same set.
		final String finalId = getFinalId(id);
		final Set<String> ids = this.idsByFinalId.get(finalId);
		return ids != null ? Collections.unmodifiableSet(ids) : Collections.<String>emptySet();
	}

	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		return Collections.unmodifiableMap(this.idsByFinalId);
	}

	protected final void registerId(Element elem) {
		if(elem == null) {
			return;
		}
		final IMFElement modelElem = bind(elem);
		if(modelElem == null) {
			return;
		}
		// An absent id attribute reads as the empty string, and such elements are not entered in
		// either id map.
		final String id = elem.attributeValue("id", "");
		if(!id.equals("")) {
			if(LOG.isTraceEnabled()) {
				LOG.trace("Registering id= '" + id + "'");
				LOG.trace(modelElem);
			}
			elementsById.put(id, modelElem);
			final String finalId = getFinalId(id);
			Set<String> ids = this.idsByFinalId.get(finalId);
			if(ids == null) {
				ids = new HashSet<String>();
				this.idsByFinalId.put(finalId, ids);
			}
			ids.add(id);
		}
	}

	protected final void registerIds(final Element elem) {
		registerId(elem);
		// Descent continues even when registerId skipped this element for binding to null or
		// lacking an id.
		for(int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if(node instanceof Element) {
				registerIds((Element)node);
			}
		}
	}

	protected final void unregisterId(Element elem) {
		if(elem == null) {
			return;
		}
		final IMFElement modelElem = bind(elem);
		if(modelElem == null) {
			return;
		}
		final String id = elem.attributeValue("id", "");
		if(!id.equals("")) {
			if(LOG.isTraceEnabled()) {
				LOG.trace("Unregistering id= '" + id + "'");
				LOG.trace(modelElem);
			}
			// Identity comparison ensures that only this instance's own mapping is removed; a
			// different element registered afterwards under the same id keeps its entry.
			if(elementsById.get(id) == modelElem) {
				elementsById.remove(id);
			}
			final String finalId = getFinalId(id);
			final Set<String> ids = this.idsByFinalId.get(finalId);
			// The raw id is dropped from its final-id set only once no element holds it in
			// elementsById. When the set empties, its key is removed and getIdsByFinalId falls
			// back to the empty set.
			if(ids != null && !elementsById.containsKey(id)) {
				ids.remove(id);
				if(ids.isEmpty()) {
					this.idsByFinalId.remove(finalId);
				}
			}
		}
	}

	protected final void unregisterIds(final Element elem) {
		unregisterId(elem);
		for(int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if(node instanceof Element) {
				unregisterIds((Element)node);
			}
		}
	}
	
	/**
	 * Counts registerQName calls minus unregisterQName calls that found a set, not distinct
	 * elements: one element registered twice raises it by 2 while its set holds it once.
	 */
	private long fChildrenCountDeeply;

	protected final void registerQName(Element elem) {
		if(elem == null) {
			return;
		}
		final IMFElement modelElem = bind(elem);
		if(modelElem == null) {
			return;
		}
		final QName qname = elem.getQName();
		if(LOG.isTraceEnabled()) {
			LOG.trace("Registering qname= '" + qname + "'");
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = this.elementsByQName.get(qname);
		if(elems == null) {
			elems = new HashSet<IMFElement>();
			this.elementsByQName.put(qname, elems);
		}
		elems.add(modelElem);
		this.fChildrenCountDeeply++;
	}

	protected final void registerQNames(final Element elem) {
		registerQName(elem);
		for(int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if(node instanceof Element) {
				registerQNames((Element)node);
			}
		}
	}

	protected final void registerKeys(Element elem) {
		if(elem == null) {
			return;
		}
		final IMFElement modelElem = bind(elem);
		if(modelElem == null) {
			return;
		}
		this.xpathKeyCache.register(modelElem, elem.getQualifiedName());
		// Recursion happens only after a successful bind, so a subtree whose root binds to null is
		// not visited, unlike the id and name walks.
		for(int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if(node instanceof Element) {
				registerKeys((Element)node);
			}
		}
	}

	protected final void unregisterQName(Element elem) {
		if(elem == null) {
			return;
		}
		final IMFElement modelElem = bind(elem);
		if(modelElem == null) {
			return;
		}
		final QName qname = elem.getQName();
		if(LOG.isTraceEnabled()) {
			LOG.trace("Unregistering qname= '" + qname + "'");
			LOG.trace(modelElem);
		}
		final Set<IMFElement> elems = this.elementsByQName.get(qname);
		if(elems != null) {
			elems.remove(modelElem);
			this.fChildrenCountDeeply--;
		}
	}

	protected final void unregisterQNames(final Element elem) {
		unregisterQName(elem);
		for(int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if(node instanceof Element) {
				unregisterQNames((Element)node);
			}
		}
	}

	protected final void unregisterKeys(Element elem) {
		if(elem == null) {
			return;
		}
		final IMFElement modelElem = bind(elem);
		if(modelElem == null) {
			return;
		}
		this.xpathKeyCache.unregister(modelElem);
		for(int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if(node instanceof Element) {
				unregisterKeys((Element)node);
			}
		}
	}

	/**
	 * False for a null element or one without a model element; otherwise the key cache reports
	 * whether the given attribute is part of any key.
	 */
	protected final boolean affectKeys(final String attrQName, Element elem) {
		if(elem == null) {
			return false;
		}
		final IMFElement modelElem = bind(elem);
		if(modelElem == null) {
			return false;
		}
		return this.xpathKeyCache.affectKeys(attrQName, modelElem);
	}

	private IMFExpander mfExpander;

	@Override
	public void setElementExpander(IMFExpander mfExpander) {
		this.mfExpander = mfExpander;
		if(getDOMDocument() instanceof IExpandableDocument) {
			// Only an expander that is also an IElementExpander reaches the document; any other
			// value, null included, clears it there, while the field still holds the value passed
			// in.
			if(this.mfExpander instanceof IElementExpander) {
				((IExpandableDocument)getDOMDocument()).setElementExpander(
						mfExpander);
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
