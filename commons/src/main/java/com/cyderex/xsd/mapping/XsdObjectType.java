package com.cyderex.xsd.mapping;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSequence;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;

/**
 * The kinds of schema objects a model element can be mapped on. A mapping name ends with the
 * kind's suffix, e.g. <code>{urn:a}Person[complexType]</code>.
 */
public enum XsdObjectType {

	ELEMENT("element"), COMPLEX_TYPE("complexType"), SIMPLE_TYPE("simpleType"), ATTRIBUTE("attribute"), SEQUENCE("sequence");

	/** The XSD tag name of the kind. */
	public final String name;
	public final String suffix;

	private XsdObjectType(String name) {
		this.name = name;
		this.suffix = "[" + name + "]";
	}

	/** The kind of a schema object, or null when it is none of these. */
	public static XsdObjectType get(XmlSchemaObject obj) {
		if (obj instanceof XmlSchemaElement) {
			return ELEMENT;
		} else if (obj instanceof XmlSchemaComplexType) {
			return COMPLEX_TYPE;
		} else if (obj instanceof XmlSchemaSimpleType) {
			return SIMPLE_TYPE;
		} else if (obj instanceof XmlSchemaAttribute) {
			return ATTRIBUTE;
		} else if (obj instanceof XmlSchemaSequence) {
			return SEQUENCE;
		}
		return null;
	}

	/** The kind named by the suffix of a mapping name, or null. */
	public static XsdObjectType getBySuffix(String mappingName) {
		if (mappingName != null) {
			for (XsdObjectType type : values()) {
				if (mappingName.endsWith(type.suffix)) {
					return type;
				}
			}
		}
		return null;
	}

	/** The mapping name without its trailing "[kind]" suffix. */
	public static String removeSuffix(String mappingName) {
		if (mappingName == null) {
			return null;
		}
		XsdObjectType type = getBySuffix(mappingName);
		if (type != null) {
			return mappingName.substring(0, mappingName.length() - type.suffix.length());
		}
		return mappingName;
	}
}
