package com.cyderex.model;

import java.util.Collection;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Resolves model elements by id, and the elements that refer to an id.
 */
public interface ElementRetriever {

	/** The element with that id, or null. */
	Element getById(String id);

	/** The elements whose attribute of that name holds the id. */
	Collection<Element> getByIdRef(String idref, QName attributeQName);

	/** The elements of that name whose attribute of that name holds the id. */
	Collection<Element> getByIdRef(String idref, QName attributeQName, QName elementQName);
}
