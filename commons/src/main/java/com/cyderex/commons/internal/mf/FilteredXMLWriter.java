package com.cyderex.commons.internal.mf;

import com.cyderex.commons.mf.IMFWriterFilter;

import java.io.IOException;
import java.io.Writer;

import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * An XML writer that leaves out the elements (and their content) a filter refuses; a null filter
 * writes everything.
 */
public class FilteredXMLWriter extends XMLWriter {

	private final IMFWriterFilter filter;

	public FilteredXMLWriter(Writer writer, OutputFormat format, IMFWriterFilter filter) {
		super(writer, format);
		this.filter = filter;
	}

	@Override
	protected void writeElement(Element element) throws IOException {
		if (filter == null || filter.accept(element)) {
			super.writeElement(element);
		}
	}
}
