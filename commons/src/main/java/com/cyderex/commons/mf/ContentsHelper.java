package com.cyderex.commons.mf;

import com.cyderex.commons.internal.mf.FilteredXMLWriter;
import com.cyderex.commons.internal.mf.MFFactory;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.ProcessingInstruction;
import org.dom4j.io.OutputFormat;

/**
 * Writes the content of one file of a multi-file model: the main element with its descendants,
 * except the descendants with one of the given qualified names (each written in a file of its
 * own) and what the filters refuse.
 */
public abstract class ContentsHelper implements IMFWriterFilter {

	private final Element mainElement;
	private final Set<String> tags;
	private final Map<String, IMFClipboardHandler> clipboardHandlersMap;
	private final String modelId;

	protected ContentsHelper(Element mainElement, Collection<String> tags, Map<String, IMFClipboardHandler> clipboardHandlersMap,
			String modelId) {
		this.mainElement = mainElement;
		// A leaf root's file holds its whole subtree: none of its descendants has a file of its own (a nested page neither)
		MFFactory factory = MFRegistry.getModelFactory(modelId);
		boolean leafRoot = factory != null && factory.getLeafRootConstructorQualifiedNames().contains(mainElement.getQualifiedName());
		this.tags = tags != null && !leafRoot ? new HashSet<String>(tags) : new HashSet<String>();
		this.clipboardHandlersMap = clipboardHandlersMap;
		this.modelId = modelId;
	}

	/**
	 * The clipboard handlers of the given element names (the kinds of elements saved in files of
	 * their own), by qualified name.
	 */
	public static Map<String, IMFClipboardHandler> createClipboardHandlersMap(IMFRootElement rootElement,
			Collection<String> qualifiedNames) {
		Map<String, IMFClipboardHandler> map = new LinkedHashMap<String, IMFClipboardHandler>();
		MFFactory factory = MFRegistry.getModelFactory(rootElement.getModelId());
		Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers = MFRegistry.getClipboardHandlers(rootElement.getModelId());
		for (String qualifiedName : qualifiedNames) {
			Class<? extends IMFElement> publicType = factory != null ? factory.getPublicTypeByQualifiedName(qualifiedName) : null;
			IMFClipboardHandler handler = publicType != null ? handlers.get(publicType) : null;
			if (handler != null) {
				map.put(qualifiedName, handler);
			}
		}
		return map;
	}

	public final String getModelId() {
		return modelId;
	}

	public final Map<String, IMFClipboardHandler> getClipboardHandlersMap() {
		return clipboardHandlersMap;
	}

	/**
	 * Refuses the descendants saved in files of their own (none in a leaf root's file).
	 */
	public boolean accept(Element elem) {
		return elem == mainElement || !tags.contains(elem.getQualifiedName());
	}

	/** Whether an attribute is written (all by default). */
	public boolean accept(Attribute attribute) {
		return true;
	}

	/**
	 * The XML text of the content (UTF-8, indented): a file of its own, read alone. The main
	 * element declares every namespace the content uses; a document's root comes with the
	 * document's processing instructions (the model version).
	 */
	public String toXMLString() throws IOException {
		if (!accept(mainElement)) {
			return "";
		}
		StringWriter out = new StringWriter();
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		final Map<String, Namespace> namespaces = new LinkedHashMap<String, Namespace>();
		collectNamespaces(mainElement, namespaces);
		FilteredXMLWriter writer = new FilteredXMLWriter(out, format, this) {
			@Override
			protected boolean isNamespaceDeclaration(Namespace ns) {
				return super.isNamespaceDeclaration(ns) && !ns.equals(namespaces.get(ns.getPrefix()));
			}

			/** An element holding only text keeps it as it is, its lines too (a script, a message); the rest is indented. */
			@Override
			protected void writeElementContent(Element element) throws IOException {
				OutputFormat format = getOutputFormat();
				format.setTrimText(!element.elements().isEmpty());
				try {
					super.writeElementContent(element);
				} finally {
					format.setTrimText(true);
				}
			}

			@Override
			protected void writeAttributes(Element element) throws IOException {
				if (element == mainElement) {
					for (Namespace ns : namespaces.values()) {
						writeNamespace(ns.getPrefix(), ns.getURI());
					}
				}
				for (int i = 0, n = element.attributeCount(); i < n; i++) {
					Attribute attribute = element.attribute(i);
					if (accept(attribute)) {
						writeAttribute(attribute);
					}
				}
			}
		};
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		Document document = mainElement.getDocument();
		if (document != null && document.getRootElement() == mainElement) {
			for (Object node : document.content()) {
				if (node instanceof ProcessingInstruction) {
					writer.write((ProcessingInstruction) node);
				}
			}
		}
		writer.write(mainElement);
		writer.flush();
		return out.toString();
	}

	/** The namespaces of the written elements and attributes, by prefix. */
	private void collectNamespaces(Element element, Map<String, Namespace> namespaces) {
		if (!accept(element)) {
			return;
		}
		Namespace ns = element.getNamespace();
		if (ns != null && ns.getURI().length() > 0) {
			namespaces.put(ns.getPrefix(), ns);
		}
		for (int i = 0, n = element.attributeCount(); i < n; i++) {
			ns = element.attribute(i).getNamespace();
			if (ns != null && ns.getURI().length() > 0 && ns != Namespace.XML_NAMESPACE && accept(element.attribute(i))) {
				namespaces.put(ns.getPrefix(), ns);
			}
		}
		for (Object child : element.elements()) {
			collectNamespaces((Element) child, namespaces);
		}
	}
}
