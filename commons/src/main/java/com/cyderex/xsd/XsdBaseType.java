/*
 * Maps the built-in XML Schema types known here to the model type held in webmlType. getByName and
 * getByQName look up a single name; get walks a simple type's restriction chain until it reaches a
 * built-in base, falling back to STRING. isBinary singles out the two binary encodings.
 */
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;

import javax.xml.namespace.QName;

/**
 * The built-in XML Schema types and the model attribute type each one maps to.
 */
public enum XsdBaseType {

	/**
	 * Several schema types share one model type: every integer variant maps to integer, float and
	 * double map to float, and both binary encodings map to blob. Built-in types missing from this
	 * list, such as duration, are unknown to the lookups.
	 */
	STRING("string", "string"), NORMALIZED_STRING("normalizedString", "string"), TOKEN("token", "string"), BOOLEAN("boolean", "boolean"), INT(
			"int", "integer"), INTEGER("integer", "integer"), LONG("long", "integer"), SHORT("short", "integer"), BYTE("byte", "integer"), NON_NEGATIVE_INTEGER(
			"nonNegativeInteger", "integer"), POSITIVE_INTEGER("positiveInteger", "integer"), UNSIGNED_INT("unsignedInt", "integer"), UNSIGNED_LONG(
			"unsignedLong", "integer"), FLOAT("float", "float"), DOUBLE("double", "float"), DECIMAL("decimal", "decimal"), DATE("date", "date"), TIME(
			"time", "time"), DATE_TIME("dateTime", "timestamp"), ANY_URI("anyURI", "url"), BASE64_BINARY("base64Binary", "blob"), HEX_BINARY(
			"hexBinary", "blob");

	public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

	public final String name;
	public final QName qName;
	public final String webmlType;

	private XsdBaseType(String name, String webmlType) {
		this.name = name;
		// Every entry uses the xsd prefix, but QName equality ignores prefixes, so getByQName
		// matches a name with any prefix.
		this.qName = new QName(XSD_NS, name, "xsd");
		this.webmlType = webmlType;
	}

	public boolean isBinary() {
		return this == BASE64_BINARY || this == HEX_BINARY;
	}

	/** The base type of a name: "{ns}local", "xsd:local" or "local"; null when unknown. */
	public static XsdBaseType getByName(String name) {
		if (name == null) {
			return null;
		}
		String local = name;
		// In Clark notation the namespace must be the schema namespace; a prefixed name only has
		// its prefix stripped, whatever the prefix maps to, so tns:string gives STRING.
		if (name.startsWith("{")) {
			QName qName = QName.valueOf(name);
			if (!XSD_NS.equals(qName.getNamespaceURI())) {
				return null;
			}
			local = qName.getLocalPart();
		} else if (name.indexOf(':') != -1) {
			local = name.substring(name.indexOf(':') + 1);
		}
		for (XsdBaseType type : values()) {
			if (type.name.equals(local)) {
				return type;
			}
		}
		return null;
	}

	public static XsdBaseType getByQName(QName qName) {
		// A null name, or one outside the schema namespace, is never matched, so a user type whose
		// local name is string does not map to STRING.
		if (qName == null || !XSD_NS.equals(qName.getNamespaceURI())) {
			return null;
		}
		return getByName(qName.getLocalPart());
	}

	/**
	 * The built-in type a simple type derives from, following restrictions through the
	 * collection; STRING when none is found (lists, unions, unknown types).
	 */
	public static XsdBaseType get(XmlSchemaType type, XmlSchemaCollection schemas) {
		// At most 32 steps, so a cyclic restriction chain cannot loop forever; running out of
		// steps gives STRING.
		for (int depth = 0; type != null && depth < 32; depth++) {
			// Example: tns:T restricts tns:U, which restricts xsd:int. The first pass misses tns:T
			// and tns:U and fetches U from the collection; the second pass finds INT as U's
			// restriction base.
			XsdBaseType base = getByQName(type.getQName());
			if (base != null) {
				return base;
			}
			// Complex types, lists and unions stop the walk here and fall back to STRING.
			if (!(type instanceof XmlSchemaSimpleType)) {
				break;
			}
			XmlSchemaSimpleTypeContent content = ((XmlSchemaSimpleType) type).getContent();
			if (!(content instanceof XmlSchemaSimpleTypeRestriction)) {
				break;
			}
			XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction) content;
			base = getByQName(restriction.getBaseTypeName());
			if (base != null) {
				return base;
			}
			// An inline base type is followed directly and a named one is looked up in the
			// collection; if the lookup finds nothing, the loop ends and STRING is returned.
			if (restriction.getBaseType() != null) {
				type = restriction.getBaseType();
			} else if (schemas != null && restriction.getBaseTypeName() != null) {
				type = schemas.getTypeByQName(restriction.getBaseTypeName());
			} else {
				break;
			}
		}
		return STRING;
	}
}
