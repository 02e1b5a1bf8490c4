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
import com.cyderex.ide.model.IPageProject;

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
 * IPageProject, keeping indexes of its elements by id, qualified name and key.
 */
public final class PageProject extends Page implements IPageProject
{
	/** 
	 * Creates a new <code>PageProject</code>
	 * @param elem the ELement
	 * @param modelId the Id
	 */
	public PageProject(Element elem, String modelId)
	{
		super(elem, modelId);
	}

	/**
	 * Holds one element per id; registering a second element with the same id replaces the first.
	 */
	private final Map<String, IMFElement> elementsById = Maps.newHashMap();

	/**
	 * Groups every registered id under its getFinalId value. unregisterId removes a group once it
	 * becomes empty.
	 */
	private final Map<String, Set<String>> idsByFinalId = Maps.newHashMap();

	/**
	 * Sets stay in the map after their last element is unregistered, so a lookup can find an empty
	 * set.
	 */
	private final Map<QName, Set<IMFElement>> elementsByQName = Maps.newHashMap();

	private final XPathKeyCache xpathKeyCache = new XPathKeyCache(MFRegistry.getKeySet("webml"));

	private final MFUpdater modelUpdater = new MFUpdater("webml", this);

	private IMFIdProvider idProvider;

	private IMFExpander mfExpander;

	/**
	 * Raised by every registerQName call, including one for an element already in its set. Lowered
	 * by every unregisterQName call that finds a set for the qname. It is never recomputed from
	 * elementsByQName.
	 */
	private long fChildrenCountDeeply;

	/**
	 * Get the model updater
	 *
	 * @return MFUpdater
	 */
	public final MFUpdater getModelUpdater()
	{
		return modelUpdater;
	}

	/**
	 * Get the id provider
	 *
	 * @return IMFIdProvider
	 */
	@Override
	public final IMFIdProvider getIdProvider()
	{
		return idProvider;
	}

	/**
	 * Set id provider
	 *
	 * @param idProvider IMFIdProvider
	 */
	public final void setIdProvider(IMFIdProvider idProvider)
	{
		this.idProvider = idProvider;
	}

	/**
	 * Get elements by id
	 *
	 * @param id the id
	 * @return IMFElement
	 */
	@Override
	public final IMFElement getElementById(String id)
	{
		// A null id returns null without a map lookup.
		if (id == null)
		{
			return null;
		}
		return elementsById.get(id);
	}

	/**
	 * Get a collection of elements with id
	 *
	 * @return Collection
	 */
	public final Collection<IMFElement> getElementsWithId()
	{
		// Read-only view of the live map values, so it shows later registrations and removals.
		return Collections.unmodifiableCollection(elementsById.values());
	}

	/**
	 * Get elements by qualified name
	 *
	 * @param qualifiedName the qualified name
	 * @return Set
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public final <T extends IMFElement> Set<T> getElementsByQualifiedName(String qualifiedName)
	{
		// A null name fails at once with NullPointerException.
		Preconditions.checkNotNull(qualifiedName);
		// The stored set is typed IMFElement, so this casts through a raw Set. A caller that picks
		// the wrong T gets a ClassCastException only when reading elements.
		Set<T> elems = (Set<T>) (Set) elementsByQName.get(getQName(qualifiedName));
		if (elems != null)
		{
			return Collections.unmodifiableSet(elems);
		}
		// An unknown qualified name gives an immutable empty set, never null.
		return Collections.emptySet();
	}

	/**
	 * Get elements by id
	 *
	 * @param ids the ids
	 * @return List
	 */
	@Override
	public final List<IMFElement> getElementsById(String ids)
	{
		List<IMFElement> elems = Lists.newArrayList();
		// Ids are split on space, tab, CR and LF. Unknown ids are skipped silently and a repeated
		// id is added again, so "a x a" gives [A, A] when only a is registered. A null argument
		// throws NullPointerException.
		StringTokenizer tokenizer = new StringTokenizer(ids, " \t\n\r");
		while (tokenizer.hasMoreTokens())
		{
			String id = tokenizer.nextToken();
			IMFElement elem = elementsById.get(id);
			if (elem != null)
			{
				elems.add(elem);
			}
		}
		return elems;
	}

	/**
	 * Get elements by qualified names
	 *
	 * @param qualifiedNames white-space separated qualified names 
	 * @return the list
	 */
	protected final List<IMFElement> getElementsByQualifiedNames(String qualifiedNames)
	{
		List<IMFElement> elems = Lists.newArrayList();
		// Elements from one name follow HashSet order, so the result has no stable order within a
		// name.
		StringTokenizer tokenizer = new StringTokenizer(qualifiedNames, " \t\n\r");
		while (tokenizer.hasMoreTokens())
		{
			String qname = tokenizer.nextToken();
			Set<IMFElement> qelems = elementsByQName.get(getQName(qname));
			if (qelems != null)
			{
				elems.addAll(qelems);
			}
		}
		return elems;
	}

	/**
	 * Get elements by keys
	 *
	 * @param name name
	 * @param value value
	 * @return list
	 */
	public final List<IMFElement> getElementsByKey(String name, String value)
	{
		// The result is a fresh list, so callers may modify it without touching the cache.
		return Lists.newArrayList(xpathKeyCache.get(name, value));
	}

	/**
	 * Get ids by final id
	 *
	 * @param id the id
	 * @return Set
	 */
	@Override
	public final Set<String> getIdsByFinalId(String id)
	{
		// The lookup uses the final id of the argument, so every id with the same final id returns
		// the same set.
		String finalId = getFinalId(id);
		Set<String> ids = idsByFinalId.get(finalId);
		if (ids != null)
		{
			return Collections.unmodifiableSet(ids);
		}
		return Collections.emptySet();
	}

	/**
	 * Get the map of ids by final id
	 * @return the map
	 */
	public final Map<String, Set<String>> getIdsByFinalIdMap()
	{
		// Only the outer map is wrapped; each value is the same set that registerId and
		// unregisterId update.
		return Collections.unmodifiableMap(idsByFinalId);
	}

	/**
	 * Register id
	 *
	 * @param elem the element
	 */
	protected final void registerId( Element elem )
	{
		if( elem == null ) return;
		IMFElement modelElem = bind( elem );
		if( modelElem == null ) return;
		// A missing or empty id attribute means the element is not indexed by id.
		String id = elem.attributeValue("id", "");
		if( !id.equals("") )
		{
			if( LOG.isTraceEnabled() )
			{
				LOG.trace("Registering id= '" + id + "'");
				LOG.trace( modelElem );
			}
			elementsById.put(id, modelElem);
			String finalId = getFinalId( id );
			Set<String> ids = idsByFinalId.get(finalId);
			if( ids == null )
			{
				// Created on first use so the map never holds a group without ids.
				ids = new HashSet<String>();
				idsByFinalId.put(finalId, ids);
			}
			ids.add( id );
		}
	}

	/**
	 * Register ids
	 *
	 * @param elem the element
	 */
	protected final void registerIds( Element elem )
	{
		// Pre-order, depth-first over element children only. elem must be non-null: registerId
		// accepts null, but the loop below does not. Children are still visited when registerId
		// skips elem.
		registerId( elem );
		for( int i = 0, n = elem.nodeCount(); i < n; i++ )
		{
			Node node = elem.node(i);
			if( node instanceof Element )
			{
				registerIds( (Element) node );
			}
		}
	}

	/**
	 * Unregister id
	 *
	 * @param elem the element
	 */
	protected final void unregisterId( Element elem )
	{
		if( elem == null ) return;
		IMFElement modelElem = bind( elem );
		if( modelElem == null ) return;
		String id = elem.attributeValue("id", "");
		if( !id.equals("") )
		{
			if( LOG.isTraceEnabled() )
			{
				LOG.trace("Unregistering id= '" + id + "'");
				LOG.trace( modelElem );
			}
			// Identity check: if the id was later taken by another element, that newer mapping is
			// kept.
			if( elementsById.get(id) == modelElem )
				elementsById.remove(id);
			else if( elementsById.get(id) != null )
				return;
			String finalId = getFinalId( id );
			Set<String> ids = idsByFinalId.get(finalId);
			if( ids != null )
			{
				ids.remove( id );
				if( ids.isEmpty() )
				{
					// Drops the group so an id-less final id leaves no entry behind.
					idsByFinalId.remove(finalId);
				}
				
			}
		}
		
	}

	/**
	 * Unregister ids 
	 * @param elem element
	 */
	protected final void unregisterIds( Element elem )
	{
		unregisterId( elem );
		for( int i = 0, n = elem.nodeCount(); i < n; i++ )
		{
			Node node = elem.node(i);
			if( node instanceof Element )
			{
				unregisterIds( (Element) node );
			}
		}
	}

	/**
	 * Register qualified name
	 *
	 * @param elem element
	 */
	protected final void registerQName( Element elem )
	{
		if( elem == null ) return;
		IMFElement modelElem = bind( elem );
		if( modelElem == null ) return;
		QName qname = elem.getQName();
		if( LOG.isTraceEnabled() )
		{
			LOG.trace("Registering qname= '" + qname + "'");
			LOG.trace( modelElem );
		}
		Set<IMFElement> elems = elementsByQName.get( qname );
		if( elems == null )
		{
			elems = new HashSet<IMFElement>();
			elementsByQName.put( qname, elems );
		}
		// A set ignores a duplicate add, but the counter below still increases.
		elems.add( modelElem );
		fChildrenCountDeeply++;
	}

	/**
	 * Register qualified names
	 * @param elem element
	 */
	protected final void registerQNames( Element elem )
	{
		registerQName( elem );
		for( int i = 0, n = elem.nodeCount(); i < n; i++ )
		{
			Node node = elem.node(i);
			if( node instanceof Element )
			{
				registerQNames( (Element) node );
			}
		}
	}

	/**
	 * Register keys
	 *
	 * @param elem element
	 */
	protected final void registerKeys( Element elem )
	{
		if( elem == null ) return;
		IMFElement modelElem = bind( elem );
		if( modelElem == null ) return;
		// Unlike the id and qname walks, an unbound element ends recursion here, so its whole
		// subtree is skipped.
		xpathKeyCache.register( modelElem, elem.getQualifiedName() );
		for( int i = 0, n = elem.nodeCount(); i < n; i++ )
		{
			Node node = elem.node(i);
			if( node instanceof Element )
			{
				registerKeys( (Element) node );
			}
		}
	}

	/**
	 * Unregister qualified name
	 * 
	 * @param elem elem
	 */
	protected final void unregisterQName( Element elem )
	{
		if( elem == null ) return;
		IMFElement modelElem = bind( elem );
		if( modelElem == null ) return;
		QName qname = elem.getQName();
		if( LOG.isTraceEnabled() )
		{
			LOG.trace("Unregistering qname= '" + qname + "'");
			LOG.trace( modelElem );
		}
		Set<IMFElement> elems = elementsByQName.get( qname );
		if( elems != null )
		{
			elems.remove(modelElem);
			// Lowered whenever the set exists, whether or not modelElem was in it.
			fChildrenCountDeeply--;
		}
	}

	/**
	 * Unregister qualified names 
	 * @param elem element
	 */
	protected final void unregisterQNames( Element elem )
	{
		unregisterQName( elem );
		for( int i = 0, n = elem.nodeCount(); i < n; i++ )
		{
			Node node = elem.node(i);
			if( node instanceof Element )
			{
				unregisterQNames( (Element) node );
			}
		}
	}

	/**
	 * Unregister keys
	 *
	 * @param elem element
	 */
	protected final void unregisterKeys( Element elem )
	{
		if( elem == null ) return;
		IMFElement modelElem = bind( elem );
		if( modelElem == null ) return;
		// As in registerKeys, an unbound element stops the descent into its subtree.
		xpathKeyCache.unregister( modelElem );
		for( int i = 0, n = elem.nodeCount(); i < n; i++ )
		{
			Node node = elem.node(i);
			if( node instanceof Element )
			{
				unregisterKeys( (Element) node );
			}
		}
	}

	/**
	 * Tells whether the given attribute affects the keys of the element
	 *
	 * @param attributeQName the name
	 * @param elem the element
	 * @return true|false
	 */
	protected final boolean affectKeys(String attributeQName, Element elem)
	{
		if (elem == null)
		{
			// Null or unbound elements never affect keys.
			return false;
		}
		IMFElement modelElem = bind(elem);
		if (modelElem == null)
		{
			return false;
		}
		return xpathKeyCache.affectKeys(attributeQName, modelElem);
	}

	@Override
	public void setElementExpander(IMFExpander expander) {
		mfExpander = expander;
		if (getDOMDocument() instanceof IExpandableDocument) {
			if (mfExpander instanceof IElementExpander) {
			((IExpandableDocument)getDOMDocument()).setElementExpander((IElementExpander)mfExpander);
			} else {
			((IExpandableDocument)getDOMDocument()).setElementExpander(null);
			}
		}
		
	}

	/**
	 * Returns the stored expander even when the document did not accept it.
	 */
	public IMFExpander getElementExpander() {
		return mfExpander;
	}
	
	public final long getChildrenCountDeeply() {
		return fChildrenCountDeeply;
	}


}
