package com.cyderex.commons.internal.mf;

import com.cyderex.commons.mf.IMFWriterFilter;

import java.io.IOException;
import java.io.Writer;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * An XML writer that leaves out the elements (and their content) a filter refuses; a null filter
 * writes everything. An element declares only the namespaces that it or its written content uses.
 */
public class FilteredXMLWriter extends XMLWriter {

	private final IMFWriterFilter filter;

	private Element current;

	public FilteredXMLWriter(Writer writer, OutputFormat format, IMFWriterFilter filter) {
		super(writer, format);
		this.filter = filter;
	}

	@Override
	protected void writeElement(Element element) throws IOException {
		if (filter == null || filter.accept(element)) {
			current = element;
			super.writeElement(element);
		}
	}

	@Override
	protected void writeNamespace(Namespace namespace) throws IOException {
		if (current == null || uses(current, namespace.getURI())) {
			super.writeNamespace(namespace);
		}
	}

	private boolean uses(Element element, String uri) {
		if (uri.equals(element.getNamespaceURI())) {
			return true;
		}
		for (int i = 0, n = element.attributeCount(); i < n; i++) {
			if (uri.equals(element.attribute(i).getNamespaceURI())) {
				return true;
			}
		}
		for (Object child : element.elements()) {
			if ((filter == null || filter.accept((Element) child)) && uses((Element) child, uri)) {
				return true;
			}
		}
		return false;
	}
}
