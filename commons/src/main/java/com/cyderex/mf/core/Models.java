package com.cyderex.mf.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Helpers of model documents.
 */
public final class Models {

	private static final Map<String, DocumentFactory> FACTORIES = new ConcurrentHashMap<String, DocumentFactory>();

	private Models() {
	}

	/**
	 * The document factory of a meta-model: its XPath expressions know the meta-model's namespace
	 * prefixes.
	 */
	public static DocumentFactory getXmlDocumentFactory(IMetaModel metaModel) {
		String id = metaModel != null ? metaModel.getId() : "";
		DocumentFactory factory = FACTORIES.get(id);
		if (factory == null) {
			factory = new DocumentFactory();
			Map<String, String> uris = new java.util.HashMap<String, String>();
			if (metaModel != null) {
				for (IModelNamespace ns : metaModel.getNamespaces()) {
					uris.put(ns.getPrefix(), ns.getUri());
				}
			}
			factory.setXPathNamespaceURIs(uris);
			FACTORIES.put(id, factory);
		}
		return factory;
	}

	/**
	 * An absolute path locating the element: its names with their positions among same-named
	 * siblings ("/ValidationRule/Property[2]").
	 */
	public static String getUniqueXmlPath(IModelElement element) {
		StringBuilder sb = new StringBuilder();
		for (Element current = element.getXmlElement(); current != null; current = current.getParent()) {
			Element parent = current.getParent();
			String step = current.getQualifiedName();
			if (parent != null) {
				step += "[" + (parent.elements(current.getQName()).indexOf(current) + 1) + "]";
			}
			sb.insert(0, "/" + step);
		}
		return sb.toString();
	}
}
