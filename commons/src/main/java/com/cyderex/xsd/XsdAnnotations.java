/*
 * Reads the xsd:annotation of schema objects. getAnnotation fetches it; getPropertyElements
 * collects the element children of each appinfo, and the name and value helpers turn those into
 * single lookups or an ordered map. toString joins documentation and appinfo content into display
 * text, serializing elements as XML.
 */
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAnnotated;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAnnotation;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAppInfo;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaDocumentation;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the xsd:annotation of schema objects. Properties are the elements inside xsd:appinfo:
 * the key is the element's <code>name</code> attribute (else its local name), the value its
 * <code>value</code> attribute (else its text).
 */
public final class XsdAnnotations {

	private XsdAnnotations() {
	}

	/**
	 * Objects that cannot carry an annotation give null, which each reader in this class treats as
	 * an empty annotation.
	 */
	public static XmlSchemaAnnotation getAnnotation(XmlSchemaObject obj) {
		if (obj instanceof XmlSchemaAnnotated) {
			return ((XmlSchemaAnnotated) obj).getAnnotation();
		}
		return null;
	}

	/** The appinfo property elements, in document order. */
	public static List<Element> getPropertyElements(XmlSchemaAnnotation annotation) {
		List<Element> elements = new ArrayList<Element>();
		if (annotation == null) {
			return elements;
		}
		// Only direct element children of each appinfo count; text nodes, comments and
		// documentation items are skipped.
		for (Iterator<?> i = annotation.getItems().getIterator(); i.hasNext();) {
			Object item = i.next();
			if (item instanceof XmlSchemaAppInfo && ((XmlSchemaAppInfo) item).getMarkup() != null) {
				NodeList markup = ((XmlSchemaAppInfo) item).getMarkup();
				for (int j = 0; j < markup.getLength(); j++) {
					if (markup.item(j) instanceof Element) {
						elements.add((Element) markup.item(j));
					}
				}
			}
		}
		return elements;
	}

	public static String getPropertyName(Element element) {
		// The name attribute comes first, then the namespace-aware local name, then the node name
		// for elements built without namespace support; an element p:size with no name attribute
		// gives size.
		return element.hasAttribute("name") ? element.getAttribute("name") : element.getLocalName() != null ? element.getLocalName()
				: element.getNodeName();
	}

	public static String getPropertyValue(Element element) {
		// A value attribute wins even when it is empty; otherwise the result is the trimmed text
		// of the element and all its descendants.
		return element.hasAttribute("value") ? element.getAttribute("value") : element.getTextContent().trim();
	}

	/** The appinfo property element of that name, or null. */
	public static Element getPropertyElement(String name, XmlSchemaAnnotation annotation) {
		for (Element element : getPropertyElements(annotation)) {
			// Exact, case-sensitive comparison; the first match in document order is returned.
			if (getPropertyName(element).equals(name)) {
				return element;
			}
		}
		return null;
	}

	/** The appinfo properties as name to value; the first of duplicate names wins. */
	public static Map<String, String> getProperties(XmlSchemaAnnotation annotation) {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		for (Element element : getPropertyElements(annotation)) {
			String name = getPropertyName(element);
			// Checking containsKey keeps the first value for a name; a plain put would let a later
			// duplicate overwrite it. The LinkedHashMap keeps document order.
			if (!properties.containsKey(name)) {
				properties.put(name, getPropertyValue(element));
			}
		}
		return properties;
	}

	/** The documentation text and appinfo markup of the annotation; "" for none. */
	public static String toString(XmlSchemaAnnotation annotation) {
		if (annotation == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> i = annotation.getItems().getIterator(); i.hasNext();) {
			Object item = i.next();
			NodeList markup = null;
			if (item instanceof XmlSchemaDocumentation) {
				markup = ((XmlSchemaDocumentation) item).getMarkup();
			} else if (item instanceof XmlSchemaAppInfo) {
				markup = ((XmlSchemaAppInfo) item).getMarkup();
			}
			if (markup == null) {
				continue;
			}
			for (int j = 0; j < markup.getLength(); j++) {
				Node node = markup.item(j);
				// Elements become serialized markup and other nodes give their text; blank pieces
				// are dropped, and the rest are trimmed and joined with newlines.
				String text = node instanceof Element ? toString((Element) node) : node.getTextContent();
				if (text != null && text.trim().length() > 0) {
					if (sb.length() > 0) {
						sb.append('\n');
					}
					sb.append(text.trim());
				}
			}
		}
		return sb.toString();
	}

	/** The element serialized as XML without declaration; "" for null. */
	public static String toString(Element element) {
		if (element == null) {
			return "";
		}
		try {
			// A new transformer is made on every call; without OMIT_XML_DECLARATION each fragment
			// would start with an XML declaration.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			// When serialization fails, the element's plain text content is returned, so callers
			// still get a string.
			return element.getTextContent();
		}
	}
}
