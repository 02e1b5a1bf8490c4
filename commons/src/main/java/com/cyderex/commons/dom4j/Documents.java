package com.cyderex.commons.dom4j;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.io.ByteSource;
import com.google.common.io.CharSource;

public final class Documents {

	private static final QName XML_SPACE = QName.get("space", Namespace.XML_NAMESPACE);

	private Documents() {
	}

	/** Parses the bytes into a document of the factory. */
	public static Document parse(ByteSource source, DocumentFactory factory) throws IOException, DocumentException {
		InputStream in = source.openStream();
		try {
			return newReader(factory).read(in);
		} finally {
			in.close();
		}
	}

	/** Parses the characters into a document of the factory. */
	public static Document parse(CharSource source, DocumentFactory factory) throws IOException, DocumentException {
		Reader in = source.openStream();
		try {
			return newReader(factory).read(in);
		} finally {
			in.close();
		}
	}

	/** Parses the XML text into a document of the factory. */
	public static Document parse(String xml, DocumentFactory factory) throws DocumentException {
		return newReader(factory).read(new StringReader(xml));
	}

	private static SAXReader newReader(DocumentFactory factory) {
		SAXReader reader = new SAXReader(factory != null ? factory : DocumentFactory.getInstance());
		reader.setEntityResolver(null);
		return reader;
	}

	/** A supplier of SAX readers, one per thread, since a reader is not thread-safe. */
	public static Supplier<SAXReader> newSaxReaderSupplier() {
		final ThreadLocal<SAXReader> readers = new ThreadLocal<SAXReader>() {
			@Override
			protected SAXReader initialValue() {
				return new SAXReader();
			}
		};
		return new Supplier<SAXReader>() {
			@Override
			public SAXReader get() {
				return readers.get();
			}
		};
	}

	/** The node as XML text. */
	public static String toString(Node node) {
		return node.asXML();
	}

	/** Adds xml:space="preserve" to the element, so that its whitespace is kept by the receiver. */
	public static void addXmlSpacePreserveAttribute(Element element, DocumentFactory factory) {
		element.add(factory.createAttribute(element, XML_SPACE, "preserve"));
	}

	/**
	 * An XML writer that leaves out the elements (with their content) and the attributes that the
	 * filters reject; a null filter keeps everything.
	 */
	public static XMLWriter newFilteredXmlWriter(OutputFormat format, final Predicate<? super Element> elementFilter,
			final Predicate<? super Attribute> attributeFilter) throws UnsupportedEncodingException {
		return new XMLWriter(format) {
			@Override
			protected void writeElement(Element element) throws IOException {
				if (elementFilter == null || elementFilter.apply(element)) {
					super.writeElement(element);
				}
			}

			@Override
			protected void writeAttribute(Attribute attribute) throws IOException {
				if (attributeFilter == null || attributeFilter.apply(attribute)) {
					super.writeAttribute(attribute);
				}
			}

			@Override
			protected void writeAttributes(Element element) throws IOException {
				// dom4j's own, which declares the namespaces of the attributes, on those the filter keeps
				Element accepted = DocumentHelper.createElement(element.getQName());
				for (int i = 0, size = element.attributeCount(); i < size; i++) {
					Attribute attribute = element.attribute(i);
					if (attributeFilter == null || attributeFilter.apply(attribute)) {
						accepted.addAttribute(attribute.getQName(), attribute.getValue());
					}
				}
				super.writeAttributes(accepted);
			}
		};
	}
}
