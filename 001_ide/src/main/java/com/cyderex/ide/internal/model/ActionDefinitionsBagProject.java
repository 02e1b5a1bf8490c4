/*
 * Keeps four lookup indexes over the DOM tree of an action-definitions model and answers queries
 * from them: model elements by id attribute, ids grouped by what getFinalId derives from them,
 * model elements by QName, and elements by XPath key. Each index is filled and emptied through a
 * protected register or unregister method plus a recursive variant that walks an element's
 * descendants. A lookup therefore sees only subtrees that went through those calls. The object
 * also holds the id provider, the element expander and a model updater bound to itself.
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
import com.cyderex.ide.model.IActionDefinitionsBagProject;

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

public final class ActionDefinitionsBagProject extends ActionDefinitionsBag
		implements IActionDefinitionsBagProject {

	/**
	 * Field initialisers below run only after super(elem, modelId) returns, so every index is
	 * still null while the superclass constructor runs.
	 */
	public ActionDefinitionsBagProject(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Maps an id attribute value to the model element that last registered it; a later
	 * registration with the same id replaces the earlier one.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();

	/**
	 * Groups full ids under the value getFinalId returns for them; unregisterId drops a group once
	 * its set becomes empty.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();

	private final Map<QName, Set<IMFElement>> elementsByQName = Maps
			.newHashMap();

	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(
			MFRegistry.getKeySet("webml"));

	private final MFUpdater modelUpdater = new MFUpdater("webml", this);

	private IMFIdProvider idProvider;

	private IMFExpander mfExpander;

	/**
	 * Running total of registerQName calls minus the unregisterQName calls that found a set for
	 * their QName.
	 */
	private long fChildrenCountDeeply;

	public final MFUpdater getModelUpdater() {
		return modelUpdater;
	}

	@Override
	public final IMFIdProvider getIdProvider() {
		return idProvider;
	}

	public final void setIdProvider(IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}

	@Override
	public final IMFElement getElementById(String id) {
		if (id == null)
			return null;
		return elementsById.get(id);
	}

	public final Collection<IMFElement> getElementsWithId() {
		return Collections.unmodifiableCollection(elementsById.values());
	}

	@Override
	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(
			String qualifiedName) {
		Preconditions.checkNotNull(qualifiedName);
		// The unchecked cast trusts the caller's T, and the result is a read-only view of the live
		// index rather than a copy.
		Set<T> elems = (Set<T>) elementsByQName.get(getQName(qualifiedName));
		if (elems != null)
			return Collections.unmodifiableSet(elems);
		return Collections.emptySet();
	}

	@Override
	public final List<IMFElement> getElementsById(String ids) {
		List<IMFElement> elems = Lists.newArrayList();
		// Ids are split on space, tab, newline and carriage return, and unknown ids are dropped
		// silently; "a  b zz" with only a and b registered gives [a, b].
		StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();
			IMFElement elem = elementsById.get(id);
			if (elem != null)
				elems.add(elem);
		}
		return elems;
	}

	protected final List<IMFElement> getElementsByQualifiedNames(
			String qualifiedNames) {
		List<IMFElement> elems = Lists.newArrayList();
		// Each name adds every element of its QName in set order, so a name given twice adds its
		// elements twice.
		StringTokenizer tokenizer = new StringTokenizer(qualifiedNames,
				" \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String qname = tokenizer.nextToken();
			Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
			if (qelems != null)
				elems.addAll(qelems);
		}
		return elems;
	}

	public final List<IMFElement> getElementsByKey(String name, String value) {
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}

	@Override
	public final Set<String> getIdsByFinalId(String id) {
		// The argument is reduced with getFinalId first, so any id in a group returns the whole
		// group.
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
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Registering id= '" + id + "'");
				LOG.trace(modelElem);
			}
			// Overwrites any element registered earlier under the same id, and that id stays in
			// its group.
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

	protected final void registerIds(Element elem) {
		// Pre-order walk in document order that skips text and other non-element nodes; children
		// are visited even when the parent binds to nothing.
		registerId(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element)
				registerIds((Element) node);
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
				LOG.trace("Unregistering id= '" + id + "'");
				LOG.trace(modelElem);
			}
			// The entry is removed only while it still points at this element, so an id since
			// taken over by another element keeps its newer mapping.
			if (elementsById.get(id) == modelElem)
				elementsById.remove(id);

			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			// The id leaves its group only if no element owns it any more: if A and then B
			// registered "x", unregistering A keeps "x" mapped to B and in its group.
			if (ids != null && !elementsById.containsKey(id)) {
				ids.remove(id);
				if (ids.isEmpty())
					idsByFinalId.remove(finalId);
			}
		}
	}

	protected final void unregisterIds(Element elem) {
		unregisterId(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element)
				unregisterIds((Element) node);
		}
	}

	protected final void registerQName(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		QName qname = elem.getQName();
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
		fChildrenCountDeeply += 1;
	}

	protected final void registerQNames(Element elem) {
		registerQName(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element)
				registerQNames((Element) node);
		}
	}

	protected final void registerKeys(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		// Unlike registerIds, the recursion sits inside this method after a successful bind, so no
		// part of the subtree under an unbound element is registered.
		xpathKeyCache.register(modelElem, elem.getQualifiedName());
		int n = elem.nodeCount();
		for (int i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element)
				registerKeys((Element) node);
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
			LOG.trace("Unregistering qname= '" + qname + "'");
			LOG.trace(modelElem);
		}
		// With no set, the QName was never registered and the counter stays as it is; a set
		// emptied here stays in the map.
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems != null) {
			elems.remove(modelElem);
			fChildrenCountDeeply -= 1;
		}
	}

	protected final void unregisterQNames(Element elem) {
		unregisterQName(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element)
				unregisterQNames((Element) node);
		}
	}

	protected final void unregisterKeys(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;
		xpathKeyCache.unregister(modelElem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; ++i) {
			Node node = elem.node(i);
			if (node instanceof Element)
				unregisterKeys((Element) node);
		}
	}

	protected final boolean affectKeys(String attributeQName, Element elem) {
		if (elem == null)
			return false;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return false;
		return xpathKeyCache.affectKeys(attributeQName, modelElem);
	}

	@Override
	public void setElementExpander(IMFExpander expander) {
		mfExpander = expander;
		// The expander is always stored but reaches the DOM document only when that document is
		// expandable. An expander that is not an IElementExpander clears the document's expander
		// with null, so no older one is left behind.
		if (getDOMDocument() instanceof IExpandableDocument) {
			if (mfExpander instanceof IElementExpander)
				((IExpandableDocument) (getDOMDocument()))
						.setElementExpander(expander);
			else
				((IExpandableDocument) (getDOMDocument()))
						.setElementExpander(null);
		}
	}

	public IMFExpander getElementExpander() {
		return mfExpander;
	}

	public final long getChildrenCountDeeply() {
		return fChildrenCountDeeply;
	}
}
