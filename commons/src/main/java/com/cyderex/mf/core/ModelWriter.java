/*
 * Serializes a model document's underlying XML as indented XML, passing each attribute through a
 * predicate set up with the nested builder. Build a writer, then give it a sink, which it opens
 * and closes, or an open Writer, which it flushes but leaves open.
 */
package com.cyderex.mf.core;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.io.CharSink;

import java.io.IOException;
import java.io.Writer;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Writes model documents (indented XML), leaving out the attributes a predicate refuses.
 */
public final class ModelWriter {

	/** Builds writers. */
	public static final class Builder {
		/**
		 * The default keeps every attribute, so a writer built without a predicate writes all of
		 * them.
		 */
		private Predicate<? super Attribute> attributePredicate = Predicates.alwaysTrue();

		public Builder attributePredicate(Predicate<? super Attribute> predicate) {
			this.attributePredicate = predicate;
			return this;
		}

		public ModelWriter build() {
			return new ModelWriter(attributePredicate);
		}
	}

	private final Predicate<? super Attribute> attributePredicate;

	private ModelWriter(Predicate<? super Attribute> attributePredicate) {
		this.attributePredicate = attributePredicate;
	}

	public void write(IModelDocument document, CharSink sink) throws IOException {
		Writer out = sink.openStream();
		try {
			write(document, out);
		} finally {
			out.close();
		}
	}

	public void write(IModelDocument document, Writer out) throws IOException {
		OutputFormat format = OutputFormat.createPrettyPrint();
		String encoding = document.getXMLEncoding();
		// The document's own XML encoding goes into the output format, so it appears in the XML
		// declaration; a document without one is declared as UTF-8.
		format.setEncoding(encoding != null ? encoding : "UTF-8");
		XMLWriter writer = new XMLWriter(out, format) {
			@Override
			protected void writeAttributes(Element element) throws IOException {
				// Replaces XMLWriter's attribute loop for each element, so a refused attribute is
				// skipped while the rest keep their order.
				for (int i = 0, n = element.attributeCount(); i < n; i++) {
					Attribute attribute = element.attribute(i);
					if (attributePredicate.apply(attribute)) {
						writeAttribute(attribute);
					}
				}
			}
		};
		// Flushing pushes the written text into out; closing out is left to the caller, or to the
		// sink overload.
		writer.write(document.getXmlDocument());
		writer.flush();
	}
}
