/*
 * Wraps one dom4j element of a schema document under construction and creates child declarations
 * in the XSD namespace, each wrapped in a new builder that shares the same document builder. The
 * setters write attributes onto the wrapped element through dom4j's addAttribute.
 */
package com.cyderex.xsd.schema;

import com.cyderex.xsd.mapping.XsdObjectType;
import com.cyderex.xsd.XsdBaseType;

import org.dom4j.Element;
import org.dom4j.QName;

/** Builds one declaration (element, complex type, sequence …) of a schema document. */
public class XsdElementBuilder {

	private final XsdDocumentBuilder document;
	private final Element element;

	XsdElementBuilder(XsdDocumentBuilder document, Element element) {
		this.document = document;
		this.element = element;
	}

	/**
	 * The child takes the type's name as its local name, in the XsdDocumentBuilder.XSD namespace.
	 */
	static Element addChild(Element parent, XsdObjectType type) {
		return parent.addElement(QName.get(type.name, XsdDocumentBuilder.XSD));
	}

	public XsdElementBuilder add(XsdObjectType type) {
		return new XsdElementBuilder(document, addChild(element, type));
	}

	/** A null name removes the attribute. */
	public void setName(String name) {
		element.addAttribute("name", name);
	}

	/**
	 * Through dom4j's addAttribute, a null bound removes that attribute, as with setName.
	 */
	public void setCardinality(String minOccurs, String maxOccurs) {
		element.addAttribute("minOccurs", minOccurs);
		element.addAttribute("maxOccurs", maxOccurs);
	}

	public void setType(XsdBaseType type) {
		// The prefix is fixed, so a base type named string is written as type="xsd:string".
		element.addAttribute("type", "xsd:" + type.name);
	}

	/** A prefixed type name. */
	public void setType(String type) {
		element.addAttribute("type", type);
	}

	public void setRef(String ref) {
		element.addAttribute("ref", ref);
	}

	public Element getElement() {
		return element;
	}
}
