/*
 * Turns schema-derived object info into the type tag, icon key and readable description shown for
 * a generator parameter. The wording changes with the document kind: JSON, XML or unknown.
 * getImageName and getDescription pick their result by first-match checks on the attribute,
 * complex, repeated and binary flags, so the order of those checks decides the outcome.
 * getParentUnit walks a dom4j tree upward to the element that sits directly under a ViewComponents
 * or Operations container.
 */
package com.cyderex.ide.xsd.ui.generator;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.ObjectInfo;
import com.cyderex.xsd.XsdHelper;

import org.dom4j.Element;

class AbstractParameterProvider {

	/**
	 * The five strings are the singular and plural nouns for a node and a leaf element, plus the
	 * noun for an attribute, and they are spliced into getDescription's sentences; JSON uses "JSON
	 * property" for leaf and attribute alike.
	 */
	protected enum DocumentType {

		JSON("JSON object", "JSON objects", "JSON property", "JSON property", "JSON property"), 
		XML("XML element", "XML elements", "XML element", "XML elements", "XML attribute"), 
		UNKNOWN("object", "objects", "property", "property", "property");

		public final String nodeName;
		public final String nodesName;
		public final String elementName;
		public final String elementsName;
		public final String attributeName;

		DocumentType(String nodeName, String nodesName, String elementName, String elementsName, String attributeName) {
			this.nodeName = nodeName;
			this.nodesName = nodesName;
			this.elementName = elementName;
			this.elementsName = elementsName;
			this.attributeName = attributeName;
		}
		
	}

	/**
	 * Returns the lower-cased enum name, such as "xml" or "json", only for complex objects; simple
	 * or null info yields null.
	 */
	protected String getType(DocumentType documentType, ObjectInfo objectInfo) {
		if (objectInfo != null && objectInfo.isComplex()) {
			return documentType.name().toLowerCase();
		}
		return null;
	}

	/**
	 * Same rule keyed on the schema type: only a complex type gets a tag.
	 */
	protected String getType(DocumentType documentType, XmlSchemaType type) {
		if (type instanceof XmlSchemaComplexType) {
			return documentType.name().toLowerCase();
		}
		return null;
	}

	/**
	 * For XML, attribute status is checked before complexity. For JSON, any repetition (the caller
	 * flag, the info's max cardinality or a parent index) is checked first, so a repeated complex
	 * object shows as JSON_ARRAY. UNKNOWN always yields null.
	 */
	protected String getImageName(DocumentType documentType, ObjectInfo objectInfo, boolean maxCardMany) {
		if (objectInfo == null) {
			return null;
		}
		if (DocumentType.XML == documentType) {
			if (objectInfo.isAttribute()) {
				return "DOM_ATTRIBUTE";
			}
			if (objectInfo.isComplex()) {
				return "DOM_OBJECT";
			}
			if (objectInfo.isBinaryType()) {
				return "BLOB";
			}
			return "DOM_ELEMENT";
		}
		if (DocumentType.JSON == documentType) {
			if (maxCardMany ||  objectInfo.isMaxCardMany() || objectInfo.isParentIndexed()) {
				return "JSON_ARRAY";
			}
			if (objectInfo.isComplex()) {
				return "JSON_OBJECT";
			}
			if (objectInfo.isBinaryType()) {
				return "BLOB";
			}
			return "JSON_VALUE";
		}
		return null;
	}

	/**
	 * Example: JSON, local name "price", single, simple and not binary gives "The 'price' JSON
	 * property value". XML uses the full qualified name instead of only the local part.
	 */
	protected String getDescription(DocumentType documentType, ObjectInfo objectInfo, boolean maxCardMany) {
		if (objectInfo == null) {
			return null;
		}
		// Any failure, such as an unresolvable schema object, is swallowed and the method returns
		// null.
		try {
			String name;
			if (DocumentType.XML == documentType) {
				name = XsdHelper.getQName(objectInfo.getXmlSchemaObject()).toString();
			} else {
				name = XsdHelper.getQName(objectInfo.getXmlSchemaObject()).getLocalPart();
			}
			// Folding the info's own repetition flags into the caller flag makes the plural noun
			// appear whenever any of the three says the object repeats.
			maxCardMany |= objectInfo.isMaxCardMany() || objectInfo.isParentIndexed();
			if (objectInfo.isAttribute()) {
				return new StringBuilder("The '").append(name).append("' ").append(documentType.attributeName).append(" value").toString();
			}
			if (objectInfo.isComplex()) {
				if (maxCardMany) {
					return new StringBuilder("The '").append(name).append("' ").append(documentType.nodesName).toString();
				}
				return new StringBuilder("The '").append(name).append("' ").append(documentType.nodeName).toString();
			}
			if (maxCardMany) {
				if (objectInfo.isBinaryType()) {
					return new StringBuilder("The '").append(name).append("' ").append(documentType.elementsName).append(" BLOBs").toString();
				}
				return new StringBuilder("The '").append(name).append("' ").append(documentType.elementsName).append(" values").toString();
			}
			// Unlike the other forms, the singular binary wording puts the noun before the name,
			// e.g. "The XML element 'photo' BLOB".
			if (objectInfo.isBinaryType()) {
				return new StringBuilder("The ").append(documentType.elementName).append(" '").append(name).append("' BLOB").toString();
			}
			return new StringBuilder("The '").append(name).append("' ").append(documentType.elementName).append(" value").toString();
		} catch (Throwable e) {
			// skip 
		}
		return null;
	}
	
	/**
	 * Recurses toward the root and returns the first ancestor-or-self whose parent is named
	 * ViewComponents or Operations.
	 */
	protected static Element getParentUnit(Element element) {
		Element parent = element.getParent();
		if ("ViewComponents".equals(parent.getName())) {
			return element;
		}
		if ("Operations".equals(parent.getName())) {
			return element;
		}
		return getParentUnit(parent);
	}

}
