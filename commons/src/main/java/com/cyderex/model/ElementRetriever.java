package com.cyderex.model;

import java.util.Collection;
import java.util.Collections;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Resolves model elements by id, and the elements that refer to an id. A retriever that knows no
 * elements (the defaults) resolves nothing.
 */
public interface ElementRetriever {

	/** Something with an id (e.g. an element of a running application). */
	interface IElement {

		String getId();
	}

	/** The element with that id, or null. */
	default Element getById(String id) {
		return null;
	}

	/** The elements whose attribute of that name holds the id. */
	default Collection<Element> getByIdRef(String idref, QName attributeQName) {
		return Collections.emptyList();
	}

	/** The elements of that name whose attribute of that name holds the id. */
	default Collection<Element> getByIdRef(String idref, QName attributeQName, QName elementQName) {
		return Collections.emptyList();
	}

	/** The model id the element stands for: its own id by default. */
	default String getElementId(IElement element) {
		return element.getId();
	}
}
