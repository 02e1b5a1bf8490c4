/*
 * Maintains lookup indexes over the element tree of a project-level module package. The indexes
 * map a raw id to its model element, a final id to the raw ids sharing it, and a qualified name to
 * its elements, and a key cache answers key/value queries. Each register or unregister method
 * binds a DOM element to its model element and then walks its descendant elements depth-first, so
 * callers pass the root of an added or removed subtree. A lookup sees only the elements registered
 * in that particular index and answers from memory without touching the DOM.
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
import com.cyderex.ide.model.IModulePackageProject;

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
 * Project-level module package, keeping the id, qualified name and key
 * indexes of its elements.
 */
public final class ModulePackageProject extends ModulePackage implements
		IModulePackageProject {
	public ModulePackageProject(Element elem, String id) {
		super(elem, id);
	}

	/**
	 * Raw id to the element most recently registered under it; a later element with the same id
	 * replaces the earlier one.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();
	/**
	 * Final id, as computed by getFinalId, to every registered raw id that maps to it.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();
	/**
	 * Qualified name to its elements; sets emptied by unregisterQName stay in the map and read as
	 * empty.
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();
	/**
	 * Key index built from the key set that MFRegistry holds under "webml"; filled by registerKeys
	 * and read by getElementsByKey and affectKeys.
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
		// The raw cast lets the caller pick T, and nothing checks that the stored elements are of
		// that type. The result is an unmodifiable view of the live index set, so later
		// registrations show through.
		final Set<T> elems = (Set)this.elementsByQName.get(getQName(qname));
		return elems != null ? Collections.unmodifiableSet(elems) : Collections.<T>emptySet();
	}

	@Override
	public final List<IMFElement> getElementsById(final String ids) {
		final List<IMFElement> elems = Lists.newArrayList();
		// Ids are split on spaces, tabs and line breaks. For "a  b x" with only a and b
		// registered, the result is [a's element, b's element]. Unknown ids are skipped, token
		// order is kept, and a repeated id yields its element twice.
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
			// Each token is turned into a QName before lookup, and the sets are appended in token
			// order, so a repeated name duplicates its elements.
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
		// The argument is normalised with getFinalId first, so every raw id with the same final id
		// gets the same set.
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
		// A missing id attribute reads as the empty string, and such elements stay out of both id
		// maps.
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
		// Children are visited even when this element was skipped for binding to null or having no
		// id.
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
			// The entry is removed only if it still points to this very instance (identity, not
			// equals), so a different element registered later under the same id keeps its entry.
			if(elementsById.get(id) == modelElem) {
				elementsById.remove(id);
			}
			final String finalId = getFinalId(id);
			final Set<String> ids = this.idsByFinalId.get(finalId);
			// The raw id leaves its final-id set only once elementsById no longer holds it, which
			// keeps the two maps consistent. An emptied set is dropped, after which
			// getIdsByFinalId returns the shared empty set.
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
	 * Incremented by every registerQName and decremented by every unregisterQName that finds a
	 * set, so it counts calls, not distinct elements: registering one element twice adds 2 while
	 * its set holds it once.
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
		// Unlike the id and name walks, the recursion runs only after a successful bind, so the
		// subtree under an element that binds to null is not visited.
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
	 * Returns false for a null element or one that binds to no model element; otherwise the cache
	 * decides whether the named attribute takes part in any key.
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
			// The document receives the expander only if it is also an IElementExpander; any other
			// value, including null, clears the document's expander, while the field still keeps
			// what was passed.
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
