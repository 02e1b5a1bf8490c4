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
import org.dom4j.Element;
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
		this.tags = tags != null ? new HashSet<String>(tags) : new HashSet<String>();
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
	 * Refuses the descendants saved in files of their own.
	 */
	public boolean accept(Element elem) {
		return elem == mainElement || !tags.contains(elem.getQualifiedName());
	}

	/** Whether an attribute is written (all by default). */
	public boolean accept(Attribute attribute) {
		return true;
	}

	/**
	 * The XML text of the content (UTF-8, indented).
	 */
	public String toXMLString() throws IOException {
		StringWriter out = new StringWriter();
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		FilteredXMLWriter writer = new FilteredXMLWriter(out, format, this) {
			@Override
			protected void writeAttributes(Element element) throws IOException {
				for (int i = 0, n = element.attributeCount(); i < n; i++) {
					Attribute attribute = element.attribute(i);
					if (accept(attribute)) {
						writeAttribute(attribute);
					}
				}
			}
		};
		writer.write(mainElement);
		writer.flush();
		return out.toString();
	}
}
