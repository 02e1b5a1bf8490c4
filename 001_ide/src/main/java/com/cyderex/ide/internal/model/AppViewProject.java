/*
 * Root of an AppView model that indexes its DOM tree for lookup: model elements by id attribute,
 * ids grouped by getFinalId, model elements by QName, and elements by XPath key, plus a running
 * element count. Protected register and unregister methods, each with a recursive walk over
 * descendants, keep these indexes current, so queries see only subtrees passed through them. The
 * object also holds the id provider, the element expander and a model updater bound to itself.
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
import com.cyderex.ide.model.IAppViewProject;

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

public final class AppViewProject extends AppView implements IAppViewProject {
	/**
	 * Field initialisers below run only after super(elem, modelId) returns, so every index is null
	 * during the superclass constructor.
	 */
	public AppViewProject(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Id attribute value to the model element that last registered it; a repeated id replaces the
	 * earlier element.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();

	/**
	 * Full ids grouped under their getFinalId value; a group that unregisterId empties is removed
	 * from the map.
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
		// The unchecked cast trusts the caller's T; the result is a read-only view of the live
		// set, not a copy.
		Set<T> elems = (Set<T>) elementsByQName.get(getQName(qualifiedName));
		if (elems != null)
			return Collections.unmodifiableSet(elems);
		return Collections.emptySet();
	}

	@Override
	public final List<IMFElement> getElementsById(String ids) {
		List<IMFElement> elems = Lists.newArrayList();
		// Splits on space, tab, newline and carriage return and skips unknown ids, so "a  b zz"
		// with only a and b registered gives [a, b].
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
		// Each name contributes every element of its QName, so repeating a name repeats its
		// elements.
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
		// Reducing the argument with getFinalId first means any member id returns its whole group.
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
			// Replaces any element registered earlier under the same id, and the id stays in its
			// group.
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
		// Pre-order walk over child elements only; children are visited even when this element
		// binds to nothing.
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
			// Returns before touching the group when the id now belongs to another element: if A
			// and then B registered "x", unregistering A keeps both the mapping to B and "x" in
			// its group.
			if (elementsById.get(id) != modelElem)
				return;
			elementsById.remove(id);

			// Leaves the group only when the map entry above was removed.
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			if (ids != null) {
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
		// Recursion happens here only after a successful bind, so no part of the subtree under an
		// unbound element reaches the key cache; unregisterKeys follows the same shape.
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
		// A missing set leaves the counter unchanged; a set emptied here stays in the map.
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
		// The expander is always stored and reaches the DOM document only when that document is
		// expandable. Any expander that is not an IElementExpander clears the document's expander
		// with null.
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
