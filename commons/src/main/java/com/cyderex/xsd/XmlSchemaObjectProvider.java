package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.mapping.XsdMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Finds the schema objects a mapping path names, starting from a complex type: each segment is
 * a child element (or, for the last one, an attribute) of the type reached so far. A segment
 * without namespace matches on the local name alone.
 */
public class XmlSchemaObjectProvider {

	private final XmlSchemaCollection schemas;

	public XmlSchemaObjectProvider(XmlSchemaCollection schemas) {
		this.schemas = schemas;
	}

	public XmlSchemaCollection getSchemas() {
		return schemas;
	}

	/** The objects along the mapping path; null when a segment is not found. */
	public XsdPath getXsdPath(XmlSchemaComplexType complexType, String mappingName) {
		List<XmlSchemaObject> segments = resolve(complexType, XsdMapping.getQNames(mappingName));
		return segments != null ? new XsdPath(segments) : null;
	}

	/** Whether some object along the mapping path may occur more than once. */
	public boolean isCardMany(XmlSchemaComplexType complexType, String mappingName) {
		XsdPath path = getXsdPath(complexType, mappingName);
		if (path != null) {
			for (XmlSchemaObject obj : path) {
				if (XsdHelper.isCardMany(obj)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The object the path names, or null. */
	public XmlSchemaObject getXmlSchemaObject(XmlSchemaComplexType complexType, List<QName> qNames) {
		List<XmlSchemaObject> segments = resolve(complexType, qNames);
		return segments != null && !segments.isEmpty() ? segments.get(segments.size() - 1) : null;
	}

	List<XmlSchemaObject> resolve(XmlSchemaComplexType complexType, List<QName> qNames) {
		List<XmlSchemaObject> segments = new ArrayList<XmlSchemaObject>();
		XmlSchemaComplexType current = complexType;
		for (QName qName : qNames) {
			if (current == null) {
				return null;
			}
			XmlSchemaObject child = findChild(current, qName, 0);
			if (child == null) {
				return null;
			}
			segments.add(child);
			current = XsdHelper.getComplextType(child, schemas);
		}
		return segments;
	}

	private XmlSchemaObject findChild(XmlSchemaComplexType complexType, QName qName, int depth) {
		if (depth > 16) {
			return null;
		}
		for (XmlSchemaElement element : XsdHelper.getElements(XsdHelper.getParticle(complexType))) {
			if (matches(XsdHelper.getQName(element), qName)) {
				return element;
			}
		}
		for (XmlSchemaAttribute attribute : getAttributes(complexType)) {
			if (matches(XsdHelper.getQName(attribute), qName)) {
				return attribute;
			}
		}
		XmlSchemaType base = XsdHelper.getExtendedType(complexType, schemas);
		if (base instanceof XmlSchemaComplexType) {
			return findChild((XmlSchemaComplexType) base, qName, depth + 1);
		}
		return null;
	}

	/** The attributes declared by the type itself and by its complex or simple content extension. */
	static List<XmlSchemaAttribute> getAttributes(XmlSchemaComplexType complexType) {
		List<XmlSchemaAttribute> attributes = new ArrayList<XmlSchemaAttribute>();
		addAttributes(complexType.getAttributes() != null ? complexType.getAttributes().getIterator() : null, attributes);
		if (complexType.getContentModel() != null) {
			XmlSchemaContent content = complexType.getContentModel().getContent();
			if (content instanceof XmlSchemaComplexContentExtension) {
				addAttributes(((XmlSchemaComplexContentExtension) content).getAttributes().getIterator(), attributes);
			} else if (content instanceof XmlSchemaSimpleContentExtension) {
				addAttributes(((XmlSchemaSimpleContentExtension) content).getAttributes().getIterator(), attributes);
			}
		}
		return attributes;
	}

	private static void addAttributes(Iterator<?> iterator, List<XmlSchemaAttribute> attributes) {
		while (iterator != null && iterator.hasNext()) {
			Object obj = iterator.next();
			if (obj instanceof XmlSchemaAttribute) {
				attributes.add((XmlSchemaAttribute) obj);
			}
		}
	}

	private static boolean matches(QName name, QName segment) {
		if (name == null || segment == null) {
			return false;
		}
		if (segment.getNamespaceURI() == null || segment.getNamespaceURI().length() == 0) {
			return name.getLocalPart().equals(segment.getLocalPart());
		}
		return name.equals(segment);
	}
}
