/*
 * Indexes the elements of a dom4j model tree so they can be found without walking the tree: by id,
 * by the final id that several ids reduce to, by qualified name, and by XPath keys. Each register
 * and unregister method binds a DOM element to its model element through bind and ignores elements
 * that bind to null. The recursive variants walk a subtree depth-first, parent before children.
 * Callers pair them: register a subtree when it enters the document and unregister it with the
 * same methods when it leaves. The project also holds the model updater, the id provider and the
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
import com.cyderex.ide.model.IDomainModelProject;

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

public final class DomainModelProject extends DomainModel implements IDomainModelProject {

	public DomainModelProject(Element elem, String modelId) {
		super(elem, modelId);
	}
	
	/**
	 * One model element per id string; registering a second element with the same id replaces the
	 * first.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();

	/**
	 * Groups every registered id under the result of getFinalId; unregisterId removes a group once
	 * it becomes empty.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();
	
	/**
	 * Elements grouped by their QName; a set can stay in the map empty after its elements are
	 * unregistered.
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();

	/**
	 * Key definitions come from the key set registered in MFRegistry under "webml"; the cache is
	 * kept current by registerKeys and unregisterKeys.
	 */
	private final XPathKeyCache xpathKeyCache = 
		new XPathKeyCache(MFRegistry.getKeySet("webml"));
	
	private final MFUpdater modelUpdater = new MFUpdater("webml", this);

	private IMFIdProvider idProvider;

	private IMFExpander mfExpander;
	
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
	 * A null id returns null without a map lookup; an id that was never registered also gives
	 * null.
	 */
	public final IMFElement getElementById(String id) {
		if (id == null) return null;
		return elementsById.get(id);
	}
	
	/**
	 * Read-only live view, so later registrations and removals show through it.
	 */
	public final Collection<IMFElement> getElementsWithId() {
		return Collections.unmodifiableCollection(elementsById.values());
	}

	/**
	 * The cast is unchecked, so T must match the types actually registered under that name. A null
	 * name throws NullPointerException. An unknown name gives an empty set; otherwise a read-only
	 * live view of the index set.
	 */
	@SuppressWarnings("unchecked")
	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(
			String qualifiedName) {
		Preconditions.checkNotNull(qualifiedName);
		Set<T> elems = (Set<T>) elementsByQName
				.get(getQName(qualifiedName));
		if (elems != null)
			return Collections.unmodifiableSet(elems);
		return Collections.emptySet();
	}
	
	/**
	 * Splits on spaces, tabs and line breaks and keeps token order; unknown ids are skipped and
	 * repeated ids repeat in the result. For "a  b c" with only a and c registered, the list is
	 * [a's element, c's element].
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

	/**
	 * Concatenates the sets for each whitespace-separated name in token order; order within one
	 * name follows its HashSet.
	 */
	protected final List<IMFElement> getElementsByQualifiedNames(String qualifiedNames) {
		List<IMFElement> elems = Lists.newArrayList();
		StringTokenizer tokenizer = new StringTokenizer(qualifiedNames, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String qname = tokenizer.nextToken();
			Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
			if (qelems != null)
				elems.addAll(qelems);
		}
		return elems;
	}

	public final List<IMFElement> getElementsByKey(String name, String value) {
		// Copies the cached result into a new list, so the caller may change it.
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}

	/**
	 * Reduces the id to its final id first, so any member of a group returns the whole group, or
	 * an empty set if none is registered.
	 */
	public final Set<String> getIdsByFinalId(String id) {
		String finalId = getFinalId(id);
		Set<String> ids = idsByFinalId.get(finalId);
		if (ids != null)
			return Collections.unmodifiableSet(ids);
		return Collections.emptySet();
	}

	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		return Collections.unmodifiableMap(idsByFinalId);
	}
	
	protected final void registerId(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		// A missing id attribute reads as the empty string, and such elements are left out of both
		// id maps.
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder("Registering id= '")
						.append(id).append("'").toString());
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
	 * Recurses through Element children only; text, comments and other nodes are skipped.
	 * Recursion depth equals the subtree's depth.
	 */
	protected final void registerIds(Element elem) {
		registerId(elem);
		int n = elem.nodeCount();
		for (int i=0; i<n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerIds((Element) node);
			}
		}
	}

	protected final void unregisterId(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder("Unregistering id= '")
						.append(id).append("'").toString());
				LOG.trace(modelElem);
			}
			// Removes the entry only if it still points to this element, so unregistering an
			// element whose id was since taken by another leaves the newer mapping in place.
			if (elementsById.get(id) != modelElem)
				return;
			elementsById.remove(id);
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			if (ids != null) {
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
				unregisterIds((Element) node);
			}
		}
	}
	
	/**
	 * Goes up on each registerQName call that reaches the index and down on each unregisterQName
	 * call that finds a set for the name.
	 */
	private long fChildrenCountDeeply = 0;

	protected final void registerQName(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace(new StringBuilder("Registering qname= '")
					.append(qname).append("'").toString());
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
		int n = elem.nodeCount();
		for (int i=0; i<n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerQNames((Element) node);
			}
		}
	}

	/**
	 * Unlike registerIds, stops at an element that binds to null and does not visit its
	 * descendants.
	 */
	protected final void registerKeys(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		// Registered under the prefixed name string, such as "db:JoinColumn", rather than the
		// QName object.
		xpathKeyCache.register(modelElem, elem.getQualifiedName());
		int n = elem.nodeCount();
		for (int i=0; i<n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				registerKeys((Element) node);
			}
		}
	}
	
	protected final void unregisterQName(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace(new StringBuilder("Unregistering qname= '")
					.append(qname).append("'").toString());
			LOG.trace(modelElem);
		}
		// The counter drops whenever a set exists for the name, whether or not the element was in
		// it.
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems != null) {
			elems.remove(modelElem);
			--fChildrenCountDeeply;
		}
	}
	
	protected final void unregisterQNames(Element elem) {
		unregisterQName(elem);
		int n = elem.nodeCount();
		for (int i=0; i<n; i++){
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterQNames((Element) node);
			}
		}
	}

	/**
	 * Same early stop as registerKeys: the subtree below an unbound element is not unregistered.
	 */
	protected final void unregisterKeys(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		xpathKeyCache.unregister(modelElem);
		int n = elem.nodeCount();
		for (int i=0; i<n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterKeys((Element) node);
			}
		}
	}

	/**
	 * Tells whether the named attribute of this element takes part in any cached key; false for a
	 * null or unbound element.
	 */
	protected final boolean affectKeys(String attributeQName, Element elem) {
		if (elem == null)
			return false;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return false;
		return xpathKeyCache.affectKeys(attributeQName, modelElem);
	}

	/**
	 * The field is always stored, but the expandable DOM document only receives the expander if it
	 * also implements IElementExpander; otherwise the document's expander is cleared. Documents
	 * that are not expandable are left untouched.
	 */
	public void setElementExpander(IMFExpander expander) {
		mfExpander = expander;
		if (getDOMDocument() instanceof IExpandableDocument) {
			if (mfExpander instanceof IElementExpander) {
				((IExpandableDocument) getDOMDocument())
						.setElementExpander(expander);
			} else {
				((IExpandableDocument) getDOMDocument())
						.setElementExpander(null);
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
