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
import com.cyderex.ide.model.ISiteViewProject;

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
 * The SiteViewProject class simply implements {@link ISiteViewProject} and its
 * superinterfaces.
 */
public final class SiteViewProject extends SiteView implements ISiteViewProject {

	/**
	 * The field initializers below run only after super(...) returns, so these maps and caches are
	 * still null during the superclass constructor.
	 */
	public SiteViewProject(Element element, String modelId) {
		super(element, modelId);
	}

	/**
	 * A {@link Map} that associate element's "id" attribute value to its
	 * respective {@link IMFElement}.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();

	/**
	 * A {@link Map} that associate element's final id with all the id that can
	 * realize it.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();

	/**
	 * A {@link Map} that associate the {@link QName} of an element with a
	 * {@link Set} of all {@link IMFElement}s which have it as <code>QName</code>.
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();

	/**
	 * XPath key cache for query optimization.
	 */
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));

	/**
	 * Model Updater
	 */
	private final MFUpdater modelUpdater = new MFUpdater("webml", this);

	/**
	 * @return The {@link MFUpdater} associated to this model.
	 */
	public final MFUpdater getModelUpdater() {
		return modelUpdater;
	}

	private IMFIdProvider idProvider;
	private IMFExpander mfExpander;
	private long fChildrenCountDeeply;

	/**
	 * @return The associated {@link IMFIdProvider}.
	 */
	@Override
	public final IMFIdProvider getIdProvider() {
		// Null until setIdProvider is called.
		return idProvider;
	}

	/**
	 * @param idProvider
	 *            the idProvider to set
	 */
	public final void setIdProvider(IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}

	/**
	 * <p>
	 * Gets the {@link IMFElement} whose "id" property matches the one specified. If
	 * none matches, <code>null</code> will be returned.
	 * </p>
	 * 
	 * @param id
	 *            The "id" property to be matched. If the null value is passed
	 *            <code>null</code> will be returned.
	 * @return The matching {@link IMFElement}. Return <code>null</code> if id is
	 *         <code>null</code> or if no match has been found.
	 */
	@Override
	public final IMFElement getElementById(String id) {
		if (id == null) {
			return null;
		}
		// If several elements share an id, the one registered last is returned.
		return elementsById.get(id);
	}

	/**
	 * @return a view of all {@link IMFElement}s with the "id" property set.
	 */
	public final Collection<IMFElement> getElementsWithId() {
		// Live read-only view: it changes as ids are registered and unregistered.
		return Collections.unmodifiableCollection(elementsById.values());
	}

	/**
	 * <p>
	 * Gets the {@link IMFElement}s whose {@link QName}s matches the specified
	 * qualified name.
	 * </p>
	 * 
	 * @param qualifiedName
	 *            The qualified name, in the form
	 *            [prefix:]local_name[*|+|?|{n[,[m]]}]
	 * @return the {@link Set} of all matching {@link IMFElement}. If no match has
	 *         been found an empty <code>Set</code> will be returned.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName) {
		Preconditions.checkNotNull(qualifiedName);
		// Unchecked cast: the caller's T is not verified, so a wrong T fails later with
		// ClassCastException where an element is used. The returned set is a live read-only view.
		final Set<T> elems = (Set<T>) elementsByQName.get(getQName(qualifiedName));
		if (elems != null) {
			return Collections.unmodifiableSet(elems);
		}
		return Collections.emptySet();
	}

	/**
	 * <p>
	 * Gets the {@link IMFElement} list whose "id" property matches the ones
	 * specified. If none matches, an empty {@link List} will be returned.
	 * </p>
	 * 
	 * @param ids
	 *            The space separated "id" properties to be matched.
	 * @return Matching {@link IMFElement}s list. If none is matching, an empty
	 *         list is returned.
	 */
	@Override
	public final List<IMFElement> getElementsById(String ids) {
		final List<IMFElement> elems = Lists.newArrayList();
		// Ids are split on whitespace, and unknown ids are skipped silently. Repeated ids give
		// repeated results: with a and b registered, "a b a" yields [A, B, A].
		for (StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r"); tokenizer.hasMoreTokens();) {
			final String id = tokenizer.nextToken();
			final IMFElement elem = elementsById.get(id);
			if (elem != null) {
				elems.add(elem);
			}
		}
		return elems;
	}

	/**
	 * <p>
	 * Gets a list of {@link IMFElement} whose {@link QName}s matches the specified
	 * qualified names.
	 * </p>
	 * 
	 * @param qualifiedNames
	 *            the space separated qualified names, in the form
	 *            [prefix:]local_name[*|+|?|{n[,[m]]}]
	 * @return a list of all the matched {@link IMFElement}s
	 */
	protected final List<IMFElement> getElementsByQualifiedNames(String qualifiedNames) {
		final List<IMFElement> elems = Lists.newArrayList();
		// Repeated names add the same elements again. Within one name, the order follows HashSet
		// iteration.
		for (StringTokenizer tokenizer = new StringTokenizer(qualifiedNames, " \t\n\r"); tokenizer.hasMoreTokens();) {
			final QName qname = getQName(tokenizer.nextToken());
			final Set<IMFElement> qelems = elementsByQName.get(qname);
			if (qelems != null) {
				elems.addAll(qelems);
			}
		}
		return elems;
	}

	/**
	 * <p>
	 * Gets the {@link IMFElement}s whose properties matches the key name and value
	 * specified.
	 * </p>
	 * 
	 * @param keyName
	 *            The key name, in the form [prefix:]name.
	 * @param value
	 *            The value of the key.
	 * @return The {@link List} of all matching {@link IMFElement}. If no match has
	 *         been found an empty <code>List</code> will be returned.
	 */
	public final List<IMFElement> getElementsByKey(String keyName, String value) {
		// Returns a copy, so the caller may modify it without touching the cache.
		return Lists.newArrayList(xpathKeyCache.get(keyName, value));
	}

	@Override
	public final Set<String> getIdsByFinalId(String id) {
		// The lookup goes through the final id, so every id that shares a final id gets the same
		// set.
		final String finalId = getFinalId(id);
		final Set<String> ids = idsByFinalId.get(finalId);
		if (ids != null) {
			return Collections.unmodifiableSet(ids);
		}
		return Collections.emptySet();
	}

	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		return Collections.unmodifiableMap(idsByFinalId);
	}

	/**
	 * <p>
	 * Registers the "id" property associated to <code>elem</code> on this
	 * {@link ISiteViewProject}. No action will be taken if <code>elem</code> is
	 * <code>null</code>. This method searches for an "id" attribute on the specified
	 * element and registers its value.
	 * </p>
	 * 
	 * @param elem
	 *            [optional] The element to be scanned. Scan no elements if
	 *            <code>null</code> value are passed.
	 */
	protected final void registerId(Element elem) {
		if (elem == null) {
			return;
		}
		// Elements with no bound model element are ignored. registerIds still descends into their
		// children.
		final IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}

		// A missing or empty id attribute registers nothing.
		final String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Registering id= '" + id + "'");
				LOG.trace(modelElem);
			}

			// Replaces any element previously registered under the same id.
			elementsById.put(id, modelElem);

			final String finalId = getFinalId(id);
			// Each final id maps to a set of ids, created on first use.
			Set<String> ids = idsByFinalId.get(finalId);
			if (ids == null) {
				ids = new HashSet<String>();
				idsByFinalId.put(finalId, ids);
			}
			ids.add(id);
		}
	}

	/**
	 * <p>
	 * Registers all the "id" properties contained in <code>elem</code> and its child
	 * elements.
	 * </p>
	 * 
	 * @param elem
	 *            The {@link Element} to be scanned. This method searches for an
	 *            "id" attribute on the specified element and registers its value.
	 */
	protected final void registerIds(Element elem) {
		registerId(elem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if (node instanceof Element) {
				registerIds((Element) node);
			}
		}
	}

	/**
	 * <p>
	 * Unregisters the "id" property associated to <code>elem</code> on this
	 * {@link ISiteViewProject}. No action will be taken if <code>elem</code> is
	 * <code>null</code>. This method search for an "id" attribute on the specified
	 * element and unregisters its value.
	 * </p>
	 * 
	 * @param elem
	 *            [optional] The element to be scanned. Scan no elements if
	 *            <code>null</code> value are passed.
	 */
	protected final void unregisterId(Element elem) {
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

			// Removes the mapping only if it still points to this element, so one that later took
			// over the same id stays registered.
			if (elementsById.get(id) == modelElem) {
				elementsById.remove(id);
			}
			final String finalId = getFinalId(id);
			final Set<String> ids = idsByFinalId.get(finalId);
			if (ids != null && !elementsById.containsKey(id)) {
				ids.remove(id);
				// Empty sets are dropped, so getIdsByFinalId then falls back to an empty set.
				if (ids.isEmpty()) {
					idsByFinalId.remove(finalId);
				}
			}
		}
	}

	/**
	 * <p>
	 * Unregisters the "id" properties of <code>elem</code> and its child elements.
	 * </p>
	 * 
	 * @param elem
	 *            The {@link Element} to be scanned. This method search for an "id"
	 *            attribute on the specified element and unregisters its value.
	 */
	protected final void unregisterIds(Element elem) {
		unregisterId(elem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterIds((Element) node);
			}
		}
	}

	/**
	 * <p>
	 * Registers the {@link QName} associated to <code>elem</code> on this
	 * {@link ISiteViewProject}. No action will be taken if <code>elem</code> is
	 * <code>null</code>.
	 * </p>
	 * 
	 * @param elem
	 *            [optional] The element to be scanned. Scan no elements if
	 *            <code>null</code> value are passed.
	 */
	protected final void registerQName(Element elem) {
		if (elem == null) {
			return;
		}
		final IMFElement modelElem = bind(elem);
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

		// Incremented on every registration, even when the set already held the element.
		fChildrenCountDeeply++;
	}

	/**
	 * <p>
	 * Registers the {@link QName}s of <code>elem</code> and its child elements.
	 * </p>
	 * 
	 * @param elem
	 *            The {@link Element} to be scanned.
	 */
	protected final void registerQNames(Element elem) {
		registerQName(elem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if (node instanceof Element) {
				registerQNames((Element) node);
			}
		}
	}

	/**
	 * <p>
	 * Registers the key attributes of <code>elem</code>, if any.
	 * </p>
	 * 
	 * @param elem
	 *            The {@link Element} to be scanned. It is admitted the null value.
	 *            This method search for a key attributes associated to the
	 *            specified element and register its value.
	 */
	protected final void registerKeys(Element elem) {
		if (elem == null) {
			return;
		}
		// An unbound element stops the descent here, so its descendants' keys are not registered.
		// registerIds and registerQNames still recurse in that case.
		final IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}

		// Keys are registered under the element's prefixed name string.
		xpathKeyCache.register(modelElem, elem.getQualifiedName());
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if (node instanceof Element) {
				registerKeys((Element) node);
			}
		}
	}

	/**
	 * <p>
	 * Unregisters the {@link QName} associated to <code>elem</code> on this
	 * {@link ISiteViewProject}. No action will be taken if <code>elem</code> is
	 * <code>null</code>.
	 * </p>
	 * 
	 * @param elem
	 *            [optional] The element to be scanned. Scan no elements if
	 *            <code>null</code> value are passed.
	 */
	protected final void unregisterQName(Element elem) {
		if (elem == null) {
			return;
		}
		final IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}

		final QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace("Unregistering qname= '" + qname + "'");
			LOG.trace(modelElem);
		}
		final Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems != null) {
			elems.remove(modelElem);

			// Decremented whenever a set exists for this QName, whether or not it held the
			// element. Empty sets stay in the map.
			fChildrenCountDeeply--;
		}
	}

	/**
	 * <p>
	 * Unregisters the {@link QName}s of <code>elem</code> and its child elements.
	 * </p>
	 * 
	 * @param elem
	 *            The {@link Element} to be scanned.
	 */
	protected final void unregisterQNames(Element elem) {
		unregisterQName(elem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterQNames((Element) node);
			}
		}
	}

	/**
	 * <p>
	 * Unregisters the key attributes associated with <code>elem</code>, if any.
	 * </p>
	 * 
	 * @param elem
	 *            The {@link Element} to be scanned. It is admitted the null value.
	 *            This method search for a key attributes associated to the
	 *            specified element and unregister its value.
	 */
	protected final void unregisterKeys(Element elem) {
		if (elem == null) {
			return;
		}
		final IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return;
		}

		// Unregistration is by element only, so all of its keys are dropped at once.
		xpathKeyCache.unregister(modelElem);
		for (int i = 0, n = elem.nodeCount(); i < n; i++) {
			final Node node = elem.node(i);
			if (node instanceof Element) {
				unregisterKeys((Element) node);
			}
		}
	}

	/**
	 * Invalidates the key attributes, that have to do with the specified attribute,
	 * contained in the XPath key cache.
	 * 
	 * @param attributeQName
	 *            The attribute name, in the form [prefix:]name.
	 * @param elem
	 *            the {@link Element} whose attribute is affecting some key.
	 * @return whether or not it has invalidated the key attributes, that have to do
	 *         with the specified attribute.
	 */
	protected final boolean affectKeys(String attributeQName, Element elem) {
		if (elem == null) {
			return false;
		}
		final IMFElement modelElem = bind(elem);
		if (modelElem == null) {
			return false;
		}

		// Returns false for a null or unbound element without touching the cache.
		return xpathKeyCache.affectKeys(attributeQName, modelElem);
	}

	@Override
	public void setElementExpander(IMFExpander expander) {
		this.mfExpander = expander;
		// The DOM document receives the expander only if it is also an IElementExpander. Otherwise
		// the document's expander is cleared to null, while this object still keeps the expander.
		if (this.getDOMDocument() instanceof IExpandableDocument) {
			if (this.mfExpander instanceof IElementExpander) {
				((IExpandableDocument) this.getDOMDocument()).setElementExpander(expander);
			} else {
				((IExpandableDocument) this.getDOMDocument()).setElementExpander(null);
			}
		}
	}

	public IMFExpander getElementExpander() {
		return mfExpander;
	}

	public final long getChildrenCountDeeply() {
		// Net count of QName registrations minus unregistrations, across the whole tree.
		return fChildrenCountDeeply;
	}

}
