package com.cyderex.ide.core;

import com.cyderex.model.query.AbstractElementRetriever;

import java.util.Collection;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Overrides some methods of the super class so that they are not supported.
 * 
 * @see UnsupportedOperationException
 */
public abstract class AbstractWorkspaceElementRetriever extends AbstractElementRetriever {

	protected AbstractWorkspaceElementRetriever() {
		super();
	}

	/**
	 * Lookup by idref always throws UnsupportedOperationException, with or without an element name
	 * filter.
	 */
	@Override
	public Collection<Element> getByIdRef(String idref, QName attributeQName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<Element> getByIdRef(String idref, QName attributeQName, QName elementQName) {
		throw new UnsupportedOperationException();
	}

}
