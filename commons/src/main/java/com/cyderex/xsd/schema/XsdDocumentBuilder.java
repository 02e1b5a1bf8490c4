package com.cyderex.xsd.schema;

import com.cyderex.xsd.mapping.XsdObjectType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Builds a schema document: top-level declarations added with {@link #add(XsdObjectType)},
 * imports with {@link #addImport(String, String)}; the target namespace has prefix "tns".
 */
public class XsdDocumentBuilder {

	public static final Namespace XSD = Namespace.get("xsd", "http://www.w3.org/2001/XMLSchema");

	private final String targetNamespace;
	private final Element schema;
	private final Map<String, String> importPrefixes = new LinkedHashMap<String, String>();

	public XsdDocumentBuilder(String targetNamespace) {
		this.targetNamespace = targetNamespace;
		Document doc = DocumentHelper.createDocument();
		schema = doc.addElement(QName.get("schema", XSD));
		schema.addNamespace("tns", targetNamespace);
		schema.addAttribute("targetNamespace", targetNamespace);
		schema.addAttribute("elementFormDefault", "qualified");
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public XsdElementBuilder add(XsdObjectType type) {
		return new XsdElementBuilder(this, XsdElementBuilder.addChild(schema, type));
	}

	/**
	 * Imports a namespace from a location (once) and returns its prefix; "tns" for the target
	 * namespace itself, which needs no import.
	 */
	public String addImport(String namespace, String location) {
		if (namespace == null || namespace.equals(targetNamespace)) {
			return namespace == null ? null : "tns";
		}
		String prefix = importPrefixes.get(namespace);
		if (prefix == null) {
			prefix = "ns" + (importPrefixes.size() + 1);
			importPrefixes.put(namespace, prefix);
			schema.addNamespace(prefix, namespace);
			Element imp = DocumentHelper.createElement(QName.get("import", XSD));
			imp.addAttribute("namespace", namespace);
			if (location != null) {
				imp.addAttribute("schemaLocation", location);
			}
			schema.content().add(importPrefixes.size() - 1, imp);
		}
		return prefix;
	}

	public Document build() {
		return schema.getDocument();
	}
}
