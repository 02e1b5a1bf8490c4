package com.cyderex.xsd.resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the sources a schema collection reads: a schema document as it is, or the schemas
 * embedded in the <code>types</code> of a WSDL or the <code>grammars</code> of a WADL document.
 */
public final class XsdSourceProvider {

	public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";
	public static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
	public static final String WADL_NS = "http://wadl.dev.java.net/2009/02";

	private XsdSourceProvider() {
	}

	/** A source on the stream, whose system id (the base of relative imports) is the location. */
	public static Source getXsdSource(String location, InputStream input) {
		StreamSource source = new StreamSource(input);
		source.setSystemId(location);
		return source;
	}

	public static List<Source> getWsdlEmbeddedXsdSources(String location, InputStream input) throws Exception {
		return getEmbeddedXsdSources(location, input, "types");
	}

	public static List<Source> getWadlEmbeddedXsdSources(String location, InputStream input) throws Exception {
		return getEmbeddedXsdSources(location, input, "grammars");
	}

	/**
	 * Each xsd:schema under the container element becomes a source of its own, carrying the
	 * namespace declarations of its ancestors. Its system id is the location with a fragment
	 * "#schemaN", so that several schemas of one document stay distinct.
	 */
	private static List<Source> getEmbeddedXsdSources(String location, InputStream input, String container) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(input, location);
		List<Source> sources = new ArrayList<Source>();
		NodeList schemas = doc.getElementsByTagNameNS(XSD_NS, "schema");
		for (int i = 0; i < schemas.getLength(); i++) {
			Element schema = (Element) schemas.item(i);
			Node parent = schema.getParentNode();
			if (!(parent instanceof Element) || !container.equals(((Element) parent).getLocalName())) {
				continue;
			}
			Element copy = (Element) schema.cloneNode(true);
			for (Node ancestor = parent; ancestor instanceof Element; ancestor = ancestor.getParentNode()) {
				NamedNodeMap attributes = ancestor.getAttributes();
				for (int j = 0; j < attributes.getLength(); j++) {
					Attr attr = (Attr) attributes.item(j);
					if ("xmlns".equals(attr.getPrefix()) || "xmlns".equals(attr.getName())) {
						if (!copy.hasAttribute(attr.getName())) {
							copy.setAttributeNS("http://www.w3.org/2000/xmlns/", attr.getName(), attr.getValue());
						}
					}
				}
			}
			Document schemaDoc = builder.newDocument();
			schemaDoc.appendChild(schemaDoc.importNode(copy, true));
			StringWriter writer = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(schemaDoc), new StreamResult(writer));
			StreamSource source = new StreamSource(new ByteArrayInputStream(writer.toString().getBytes("UTF-8")));
			source.setSystemId(sources.isEmpty() ? location : location + "#schema" + sources.size());
			sources.add(source);
		}
		return sources;
	}
}
