/*
 * Extends the root model with lookup indexes kept in step with the DOM tree: elements by id, raw
 * ids grouped by final id, elements by qualified name, and an XPath key cache. The protected
 * register and unregister methods walk a subtree depth-first and add each bound element to one
 * index or remove it. Query methods read these maps and return unmodifiable views or fresh lists.
 * It also holds the model's updater, id provider and element expander.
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
import com.cyderex.ide.model.IWebModelProject;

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

public final class WebModelProject extends WebModel implements IWebModelProject {
	public WebModelProject(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Although declared after the constructor, these initializers run only once the WebModel
	 * constructor has returned, so the maps are null during it.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();
	/**
	 * Groups every registered raw id under the value getFinalId gives for it.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();
	private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));
	private final MFUpdater modelUpdater = new MFUpdater("webml", this);
	private IMFIdProvider idProvider;
	private IMFExpander mfExpander;
	/**
	 * Raised each time registerQName adds to a name set and lowered each time unregisterQName
	 * finds one.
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
		if (id == null) return null;
		return elementsById.get(id);
	}
	
	public final Collection<IMFElement> getElementsWithId() {
		return Collections.unmodifiableCollection(elementsById.values());
	}
	
	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
		Preconditions.checkNotNull(qualifiedName);
		// The name is first turned into a QName; an unknown name gives an immutable empty set
		// rather than null.
		final Set<T> elems = (Set<T>) (Set) elementsByQName.get(getQName(qualifiedName));
		if (elems != null) return Collections.unmodifiableSet(elems);
		return Collections.emptySet();
	}

	public final List<IMFElement> getElementsById(String ids) {
		final List<IMFElement> elems = Lists.newArrayList();
		// Splits on whitespace, keeps token order and drops unknown ids: "a b  c" with b
		// unregistered gives the elements for a and c. A null string throws NullPointerException.
		for (final StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r"); tokenizer.hasMoreTokens(); ) {
			final String id = tokenizer.nextToken();
			final IMFElement elem = elementsById.get(id);
			if (elem != null) elems.add(elem);
		}
		return elems;
	}

	protected final List<IMFElement> getElementsByQualifiedNames(String qualifiedNames) {
		final List<IMFElement> elems = Lists.newArrayList();
		for (final StringTokenizer tokenizer = new StringTokenizer(qualifiedNames, " \t\n\r"); tokenizer.hasMoreTokens(); ) {
			final String qname = tokenizer.nextToken();
			final Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
			// Each name adds its whole set in HashSet order, so order within one name is
			// unspecified.
			if (qelems != null) elems.addAll(qelems);
		}
		return elems;
	}
	
	public final List<IMFElement> getElementsByKey(String name, String value) {
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}

	public final Set<String> getIdsByFinalId(String id) {
		// The argument is reduced to its final id first, so any id sharing that final id returns
		// the same group.
		final String finalId = getFinalId(id);
		final Set<String> ids = idsByFinalId.get(finalId);
		if (ids != null) return Collections.unmodifiableSet(ids);
		return Collections.emptySet();
	}
	
	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		return Collections.unmodifiableMap(idsByFinalId);
	}

	protected final void registerId(Element elem) {
		if (elem == null) return;
		final IMFElement modelElem = bind(elem);
		if (modelElem == null) return;
		// A missing id attribute reads as empty, and empty ids are never indexed.
		final String id = elem.attributeValue("id", "");
		if (!id.equals("")) { // $codepro.audit.disable stringComparison
			if (LOG.isTraceEnabled()) {
				LOG.trace("Registering id= '".concat(id).concat("'")); //$NON-NLS-1$ //$NON-NLS-2$
				LOG.trace(modelElem);
			}
			// A later element with the same id replaces the earlier one in this map.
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

	protected final void registerIds(Element elem) {
		registerId(elem);
		// Visits element children only, in document order, after the element itself; text and
		// other nodes are skipped.
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if (node instanceof Element) {
				registerIds((Element) node);
			}
		}
	}
	
	protected final void unregisterId(Element elem) {
		if (elem == null) return;
		final IMFElement modelElem = bind(elem);
		if (modelElem == null) return;
		final String id = elem.attributeValue("id", "");
		if (!id.equals("")) { // $codepro.audit.disable stringComparison
			if (LOG.isTraceEnabled()) {
				LOG.trace("Unregistering id= '".concat(id).concat("'")); //$NON-NLS-1$ //$NON-NLS-2$
				LOG.trace(modelElem);
			}
			// Removes the mapping only if it still points at this element: if A and then B
			// registered id "x", unregistering A keeps "x" mapped to B.
			if (elementsById.get(id) == modelElem) {
				elementsById.remove(id);
			}
			final String finalId = getFinalId(id);
			final Set<String> ids = idsByFinalId.get(finalId);
			// The raw id leaves its group only once no element holds it, and an emptied group is
			// dropped from the map.
			if (ids != null && !elementsById.containsKey(id)) {
				ids.remove(id);
				if (ids.isEmpty()) idsByFinalId.remove(finalId);
			}
		}
	}

	protected final void unregisterIds(Element elem) {
		unregisterId(elem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterIds((Element) node);
			}
		}
	}
	
	protected final void registerQName(Element elem) {
		if (elem == null) return;
		final IMFElement modelElem = bind(elem);
		if (modelElem == null) return;
		final QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace("Registering qname= '".concat(qname.toString()).concat("'")); //$NON-NLS-1$ //$NON-NLS-2$
			LOG.trace(modelElem);
		}
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems == null) {
			elems = new HashSet<IMFElement>();
			elementsByQName.put(qname, elems);
		}
		elems.add(modelElem);
		fChildrenCountDeeply++;
	}
	
	protected final void registerQNames(Element elem) {
		registerQName(elem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if (node instanceof Element) {
				registerQNames((Element) node);
			}
		}
	}

	protected final void registerKeys(Element elem) {
		if (elem == null) return;
		final IMFElement modelElem = bind(elem);
		if (modelElem == null) return;
		// The recursion sits after the bind check, so an element that does not bind has its
		// subtree skipped, unlike registerIds.
		xpathKeyCache.register(modelElem, elem.getQualifiedName());
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if (node instanceof Element) {
				registerKeys((Element) node);
			}
		}
	}
	
	protected final void unregisterQName(Element elem) {
		if (elem == null) return;
		final IMFElement modelElem = bind(elem);
		if (modelElem == null) return;
		final QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace("Unregistering qname= '".concat(qname.toString()).concat("'")); //$NON-NLS-1$ //$NON-NLS-2$
			LOG.trace(modelElem);
		}
		final Set<IMFElement> elems = elementsByQName.get(qname);
		// Only a name that has a set is touched; the set stays in the map even when it becomes
		// empty.
		if (elems != null) {
			elems.remove(modelElem);
			fChildrenCountDeeply--;
		}
	}

	protected final void unregisterQNames(Element elem) {
		unregisterQName(elem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterQNames((Element) node);
			}
		}
	}

	protected final void unregisterKeys(Element elem) {
		if (elem == null) return;
		final IMFElement modelElem = bind(elem);
		if (modelElem == null) return;
		// As with registerKeys, an element that does not bind stops the walk into its subtree.
		xpathKeyCache.unregister(modelElem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterKeys((Element) node);
			}
		}
	}
	
	protected final boolean affectKeys(String attributeQName, Element elem) {
		// Returns false for a null or unbound element; otherwise the key cache decides whether the
		// attribute bears on a key.
		if (elem == null) return false;
		final IMFElement modelElem = bind(elem);
		if (modelElem == null) return false;
		return xpathKeyCache.affectKeys(attributeQName, modelElem);
	}

	@Override
	public void setElementExpander(IMFExpander expander) {
		// The expander is always stored, so getElementExpander returns it even when the document
		// received null.
		mfExpander = expander;
		if (getDOMDocument() instanceof IExpandableDocument) {
			// An expandable document gets the expander only if it is also an IElementExpander; any
			// other expander clears the document's expander with null.
			if (mfExpander instanceof IElementExpander) {
				((IExpandableDocument) getDOMDocument()).setElementExpander(expander);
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
