package com.cyderex.commons.dom4j;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;

/** An element whose visible attributes come from its document's expander. */
public interface IExpandableElement extends Element {

	/** The attributes the element stores. */
	List<?> shadowAttributes();

	/** The stored attribute of that name, null if none. */
	Attribute shadowAttribute(QName qName);
}
