/*
 * Finds the elements that point at an id. Subclasses supply getById to resolve the id to its
 * element. The whole document holding that element is then walked depth-first, and each element
 * whose given attribute equals the id is collected, optionally only those with a given element
 * name.
 */
package com.cyderex.model.query;

import com.cyderex.model.ElementRetriever;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * An element retriever that answers id references by scanning the document of the referenced
 * element; subclasses resolve ids.
 */
public abstract class AbstractElementRetriever implements ElementRetriever {

	protected AbstractElementRetriever() {
	}

	@Override
	public Collection<Element> getByIdRef(String idref, QName attributeQName) {
		// A null element name means elements of every name are matched.
		return getByIdRef(idref, attributeQName, null);
	}

	@Override
	public Collection<Element> getByIdRef(String idref, QName attributeQName, QName elementQName) {
		List<Element> result = Lists.newArrayList();
		Element target = getById(idref);
		// An id that resolves to nothing, or an element with no document, yields an empty list
		// rather than null.
		if (target == null || target.getDocument() == null) {
			return result;
		}
		// The search starts at the document root, so referrers anywhere in the target's document
		// are found, but none in other documents. For idref "p1" and attribute "to", every element
		// with to="p1" is returned.
		collect(target.getDocument().getRootElement(), idref, attributeQName, elementQName, result);
		return result;
	}

	private static void collect(Element element, String idref, QName attributeQName, QName elementQName,
			List<Element> result) {
		// A preorder visit adds parents before their children, so results come in document order.
		if ((elementQName == null || elementQName.equals(element.getQName()))
				&& idref.equals(element.attributeValue(attributeQName))) {
			result.add(element);
		}
		// Recursion goes one stack frame per nesting level.
		for (Iterator<?> it = element.elementIterator(); it.hasNext();) {
			collect((Element) it.next(), idref, attributeQName, elementQName, result);
		}
	}
}
