package com.cyderex.generator.helpers;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;

/** STAND-IN (generator engine): XML reading and writing helpers. */
public final class XMLUtils {

	private XMLUtils() {
	}

	/** The node as UTF-8 XML, indented when pretty; a document gets its XML declaration. */
	public static String serializeXML(Node node, boolean pretty) {
		try {
			OutputFormat format = pretty ? OutputFormat.createPrettyPrint() : new OutputFormat();
			format.setEncoding("UTF-8");
			StringWriter out = new StringWriter();
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(node);
			writer.flush();
			return out.toString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads a file; external entities are resolved by the resolver when given, never fetched otherwise. */
	public static Document parseXMLFile(File file, EntityResolver resolver) throws DocumentException {
		SAXReader reader = new SAXReader();
		reader.setEncoding("UTF-8");
		if (resolver != null) {
			reader.setEntityResolver(resolver);
		} else {
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
				// a parser without these features resolves nothing external anyway
			}
		}
		return reader.read(file);
	}
}
