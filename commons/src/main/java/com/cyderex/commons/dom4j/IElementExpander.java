package com.cyderex.commons.dom4j;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.QName;

/**
 * Computes the attributes an expandable element shows in place of those it stores (its shadow
 * attributes), e.g. values that depend on a chosen configuration.
 */
public interface IElementExpander {

	/** The attributes the element shows. */
	List<?> attributeList(IExpandableElement element);

	/** The attribute of that name the element shows, null if none. */
	Attribute attribute(IExpandableElement element, QName qName);
}
