package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.XPathKeyCache;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IPortProject;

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

/**
 * Keeps lookup indexes by id, by final id, by QName and by XPath key. They stay current only
 * through the register and unregister calls.
 */
public class PortProject extends Port implements
		IPortProject {

	public PortProject(Element elem, String modelId) {
		super(elem, modelId);
	}

	/*-------------------------- ATTRIBUTOS / ATTRIBUTES ----------------------*/
	/**
	 * Mapeamento de IDs pelos elementos / Mapping of IDs by elements
	 */
	private final Map<String, IMFElement> elementsById = new HashMap<String, IMFElement>();

	/**
	 * Mapeamento de IDs pelos IDs finais / Maping of IDs by final IDs
	 */
	private final Map<String, Set<String>> idsByFinalId = new HashMap<String, Set<String>>();

	/**
	 * Mapeamento de QNames pelos elementos / Mapping of QNames by element
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = new HashMap<QName, Set<IMFElement>>();

	/**
	 * Cache de Nos XPath por chave / Cache of XPath nodes by key
	 */
	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry
			.getKeySet("webml"));

	/**
	 * Gerenciador do conteudo XML do modelo / Manager of the model's XML
	 * content
	 */
	private final MFUpdater modelUpdater = new MFUpdater("webml", this);

	/**
	 * Provedor de IDs / ID Provider
	 */
	private IMFIdProvider idProvider;

	/*--------------------- METODOS PUBLICOS / PUBLIC METHODS -----------------*/
	/**
	 * Retorna o gerenciador do conteudo XML do modelo / Return manager of the
	 * model's XML content
	 * @return MFUpdater Gerenciador do conteudo XML / XML content manager
	 */
	public final MFUpdater getModelUpdater() {
		return modelUpdater;
	}

	/**
	 * Retorna o provedor de IDs / Return the ID provider
	 */
	public final IMFIdProvider getIdProvider() {
		// Null until setIdProvider is called.
		return idProvider;
	}

	/**
	 * Configura o provedor de IDs / Set the ID provider
	 * @param idProvider
	 */
	public final void setIdProvider(IMFIdProvider idProvider) {
		this.idProvider = idProvider;
	}

	/**
	 * Retorna um elemento com um determinado ID / Return an element with an ID
	 * @param id ID de um elemento / ID of an element
	 * @return IMFElement Elemento do modelo / Model element
	 */
	@Override
	public final IMFElement getElementById(String id) {
		if (id == null)
			return null;
		return elementsById.get(id);
	}

	/**
	 * Retorna todos os elementos com IDs / Return all elements with IDs
	 * @return Collection<IMFElement> Elementos obtidos / Elements found
	 */
	public final Collection<IMFElement> getElementsWithId() {
		// Returns a copy. An element stored under more than one id appears once.
		return new HashSet<IMFElement>(elementsById.values());
	}

	/**
	 * Retorna elementos pelo qname / Return elements by qname
	 * @param qname QName do elemento / QName of an element
	 * @return Set<IMFElement> elementos do modelo / model elements
	 */
	public final Set<IMFElement> getElementsByQName(String qname) {
		// A null name gives null, and an unknown name gives an empty set. A found set is a
		// read-only live view.
		if (qname == null)
			return null;
		Set<IMFElement> elems = elementsByQName.get(getQName(qname));
		if (elems != null)
			return Collections.unmodifiableSet(elems);
		return Collections.emptySet();
	}

	/**
	 * Retorna todos os elementos com um determinado ID / Return all elements
	 * with an specific ID
	 * @return List<IMFElement> elementos obtidos / elements found
	 */
	@Override
	public final List<IMFElement> getElementsById(String ids) {
		List<IMFElement> elems = new ArrayList<IMFElement>();
		// Ids are separated by whitespace, and unknown ids are skipped. A repeated id gives a
		// repeated entry. A null argument throws.
		StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String id = tokenizer.nextToken();
			IMFElement elem = elementsById.get(id);
			if (elem != null)
				elems.add(elem);
		}
		return elems;
	}

	/**
	 * Retorna todos os elementos com um determinado QName / Return all elements
	 * with an specific QName
	 * @return List<IMFElement> elementos obtidos / elements found
	 */
	public final List<IMFElement> getElementsByQNames(String qnames) {
		List<IMFElement> elems = new ArrayList<IMFElement>();
		// Names are separated by whitespace. A repeated name adds its elements twice, and a null
		// argument throws.
		StringTokenizer tokenizer = new StringTokenizer(qnames, " \t\n\r");
		while (tokenizer.hasMoreTokens()) {
			String qname = tokenizer.nextToken();
			Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
			if (qelems != null)
				elems.addAll(qelems);
		}
		return elems;
	}

	/**
	 * Retorna todos os elementos com uma chave XPath / Return all elements with
	 * an XPath key
	 * @param name Nome da chave / key name
	 * @param value Valor da chave / key value
	 * @return List<IMFElement> Elementos obtidos / Elements found
	 */
	public final List<IMFElement> getElementsByKey(String name, String value) {
		// Copies the cache result so the caller's list does not change with the cache.
		return new ArrayList<IMFElement>(xpathKeyCache.get(name, value));
	}

	/**
	 * Retorna todos os IDs com um ID final dado / Return all IDs with an given
	 * final ID
	 * @param id ID
	 * @return Set<String> IDs obtidos / IDs found
	 */
	public final Set<String> getIdsByFinalId(String id) {
		// Matches on getFinalId of the argument. The result is a fresh set, empty when nothing
		// matches.
		String finalId = getFinalId(id);
		Set<String> ids = idsByFinalId.get(finalId);
		if (ids != null)
			return new HashSet<String>(ids);
		return new HashSet<String>();
	}

	/**
	 * Retorna todos os IDs obtidos pelos IDs finais / Return all IDs obtained
	 * by final IDs
	 * @return Map<String,Set<String>> IDs obtidos / IDs found
	 */
	public final Map<String, Set<String>> getIdsByFinalIdMap() {
		// Only the outer map is copied. Each value is the live set the index keeps.
		return Collections.unmodifiableMap(new HashMap<String, Set<String>>(
				idsByFinalId));
	}

	/**
	 * Registra todos os IDs do elemento / Register all IDs of the element
	 * @param elem Elemento / Element
	 */
	public final void registerId(Element elem) {
		if (elem == null)
			return;
		// Elements that bind to no model element are never indexed.
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;

		// Registra ID
		String id = elem.attributeValue("id", "");
		// A missing or empty id attribute means the element is not indexed by id.
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Registering id= '" + id + "'");
				LOG.trace(modelElem);
			}
			// A later element with the same id replaces the earlier one here.
			elementsById.put(id, modelElem);
			// Groups ids by final id for getIdsByFinalId.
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
	 * Registra recursivamente todos os IDs do elemento / Recursive registration
	 * of all IDs of the element
	 * @param elem Elemento raiz / Root element
	 */
	public final void registerIds(Element elem) {
		// elem must not be null here. Children are visited even when elem binds to nothing.
		registerId(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element)
				registerIds((Element) node);
		}
	}

	/**
	 * Desregistra todos os IDs do elemento / Unregister all IDs of the element
	 * @param elem Elemento / Element
	 */
	public final void unregisterId(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;

		// Desregistra ID
		String id = elem.attributeValue("id", "");
		if (!id.equals("")) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Unregistering id= '" + id + "'");
				LOG.trace(modelElem);
			}
			// Removes the entry only if it still points at this element, so a newer holder of the
			// id keeps its mapping.
			if (elementsById.get(id) == modelElem)
				elementsById.remove(id);
			String finalId = getFinalId(id);
			Set<String> ids = idsByFinalId.get(finalId);
			if (ids != null && !elementsById.containsKey(id)) {
				// Empty groups are dropped, so this map never keeps an empty set.
				ids.remove(id);
				if (ids.isEmpty())
					idsByFinalId.remove(finalId);
			}
		}
	}

	/**
	 * Desregistra recursivamente todos os IDs do elemento / Recursive
	 * unregistration of all IDs of the element
	 * @param elem Elemento raiz / Root element
	 */
	public final void unregisterIds(Element elem) {
		// elem must not be null here. Children are visited even when elem binds to nothing.
		unregisterId(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element)
				unregisterIds((Element) node);
		}
	}

	/**
	 * Registra o QName do elemento / Register the QName of the element
	 * @param elem Elemento / Element
	 */
	public final void registerQName(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;

		// Registra QName
		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace("Registering qname= '" + qname + "'");
			LOG.trace(modelElem);
		}
		// The set is created on first use. Unregistering leaves an emptied set in place.
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems == null) {
			elems = new HashSet<IMFElement>();
			elementsByQName.put(qname, elems);
		}
		elems.add(modelElem);
	}

	/**
	 * Registra recursivamente todos os QNames do elemento / Recursive
	 * registration of all QNames of the element
	 * @param elem Elemento raiz / Root element
	 */
	public final void registerQNames(Element elem) {
		registerQName(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element)
				registerQNames((Element) node);
		}
	}

	/**
	 * Registra recursivamente todos as chaves do elemento / Recursive
	 * registration of all keys of the element
	 * @param elem Elemento raiz / Root element
	 */
	public final void registerKeys(Element elem) {
		if (elem == null)
			return;
		// Returning here also skips the whole subtree, so keys of descendants under an unbound
		// element are not registered.
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;

		// Registra chaves
		xpathKeyCache.register(modelElem, elem.getQualifiedName());

		// Registra filhos
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element)
				registerKeys((Element) node);
		}
	}

	/**
	 * Desregistra os QNames do elemento / Unregister QNames of the element
	 * @param elem Elemento / Element
	 */
	public final void unregisterQName(Element elem) {
		if (elem == null)
			return;
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;

		// Desregistra QNames
		QName qname = elem.getQName();
		if (LOG.isTraceEnabled()) {
			LOG.trace("Unregistering qname= '" + qname + "'");
			LOG.trace(modelElem);
		}
		// An emptied set stays in the map and later reads back as an empty result.
		Set<IMFElement> elems = elementsByQName.get(qname);
		if (elems != null)
			elems.remove(modelElem);
	}

	/**
	 * Desregistra recursivamente todos dos QNames do elemento / Recursive
	 * unregistration of all QNames of the element
	 * @param elem Elemento raiz / Root element
	 */
	public final void unregisterQNames(Element elem) {
		unregisterQName(elem);
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element)
				unregisterQNames((Element) node);
		}
	}

	/**
	 * Desregistra recursivamente todos as chaves do elemento / Recursive
	 * unregistration of all keys of the element
	 * @param elem Elemento raiz / Root element
	 */
	public final void unregisterKeys(Element elem) {
		if (elem == null)
			return;
		// Returning here skips the whole subtree, so descendants under an unbound element keep
		// their keys.
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
			return;

		// Desregistra chaves
		xpathKeyCache.unregister(modelElem);

		// Desregistra filhos
		int n = elem.nodeCount();
		for (int i = 0; i < n; i++) {
			Node node = elem.node(i);
			if (node instanceof Element)
				unregisterKeys((Element) node);
		}
	}

	public boolean isLeafRootElement() {
		return false;
	}
}
