package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;

/**
 * What a document node or message part is, as far as parameters care: its schema object, whether
 * it is complex, an attribute, binary, repeated, or below a repeated ancestor.
 */
public class ObjectInfo {

	private final XmlSchemaObject xmlSchemaObject;
	private final boolean complex;
	private final boolean attribute;
	private final boolean binaryType;
	private final boolean maxCardMany;
	private final boolean parentIndexed;

	public ObjectInfo(XmlSchemaObject xmlSchemaObject, boolean complex, boolean attribute, boolean binaryType, boolean maxCardMany,
			boolean parentIndexed) {
		this.xmlSchemaObject = xmlSchemaObject;
		this.complex = complex;
		this.attribute = attribute;
		this.binaryType = binaryType;
		this.maxCardMany = maxCardMany;
		this.parentIndexed = parentIndexed;
	}

	/** The info of an element or attribute, its type resolved through the collection. */
	public static ObjectInfo create(XmlSchemaObject obj, XmlSchemaCollection schemas, boolean parentIndexed) {
		XmlSchemaObject target = XsdHelper.dereference(obj, schemas);
		XmlSchemaType type = XsdHelper.getSchemaType(target, schemas);
		boolean complex = type instanceof XmlSchemaComplexType;
		boolean binary = !complex && type != null && XsdBaseType.get(type, schemas).isBinary();
		return new ObjectInfo(obj, complex, target instanceof XmlSchemaAttribute, binary, XsdHelper.isCardMany(obj), parentIndexed);
	}

	public XmlSchemaObject getXmlSchemaObject() {
		return xmlSchemaObject;
	}

	public boolean isComplex() {
		return complex;
	}

	public boolean isAttribute() {
		return attribute;
	}

	public boolean isBinaryType() {
		return binaryType;
	}

	public boolean isMaxCardMany() {
		return maxCardMany;
	}

	public boolean isParentIndexed() {
		return parentIndexed;
	}
}
