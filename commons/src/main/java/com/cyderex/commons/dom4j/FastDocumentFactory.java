package com.cyderex.commons.dom4j;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.tree.DefaultDocument;
import org.dom4j.util.UserDataElement;

/**
 * A document factory whose XPath expressions know the namespace prefixes given to its builder,
 * and whose documents are {@link IExpandableDocument}s. An element of such a document answers
 * attributes(), attribute(..) and attributeValue(..) (so also XPath's named attribute steps)
 * through the document's expander; its attribute iterator and indexed attributes, which the XML
 * writers use, stay the stored ones, so expansion never reaches the saved file.
 */
public class FastDocumentFactory extends DocumentFactory {

	private static final long serialVersionUID = 1L;

	protected FastDocumentFactory(Map<String, String> namespaces) {
		setXPathNamespaceURIs(Collections.unmodifiableMap(new LinkedHashMap<String, String>(namespaces)));
	}

	public static final class Builder {

		private final Map<String, String> namespaces = new LinkedHashMap<String, String>();

		/** Binds the prefix to the namespace URI in the XPath expressions of the factory's nodes. */
		public Builder namespace(String prefix, String uri) {
			namespaces.put(prefix, uri);
			return this;
		}

		public FastDocumentFactory build() {
			return new FastDocumentFactory(namespaces);
		}
	}

	@Override
	public Document createDocument() {
		ExpandableDocument document = new ExpandableDocument();
		document.setDocumentFactory(this);
		return document;
	}

	@Override
	public Element createElement(QName qname) {
		return new ExpandableElement(qname);
	}

	static final class ExpandableDocument extends DefaultDocument implements IExpandableDocument {

		private static final long serialVersionUID = 1L;

		private transient IElementExpander expander;

		@Override
		public void setElementExpander(IElementExpander expander) {
			this.expander = expander;
		}

		@Override
		public IElementExpander getElementExpander() {
			return expander;
		}
	}

	static final class ExpandableElement extends UserDataElement implements IExpandableElement {

		private static final long serialVersionUID = 1L;

		ExpandableElement(QName qname) {
			super(qname);
		}

		/** Set while dom4j edits the stored attributes, which look them up by name. */
		private transient boolean editing;

		private IElementExpander expander() {
			if (editing) {
				return null;
			}
			Document document = getDocument();
			return document instanceof IExpandableDocument ? ((IExpandableDocument) document).getElementExpander() : null;
		}

		@Override
		public List<?> shadowAttributes() {
			return super.attributes();
		}

		@Override
		public Attribute shadowAttribute(QName qName) {
			return super.attribute(qName);
		}

		@Override
		public Element addAttribute(String name, String value) {
			editing = true;
			try {
				return super.addAttribute(name, value);
			} finally {
				editing = false;
			}
		}

		@Override
		public Element addAttribute(QName qName, String value) {
			editing = true;
			try {
				return super.addAttribute(qName, value);
			} finally {
				editing = false;
			}
		}

		@Override
		public boolean remove(Attribute attribute) {
			editing = true;
			try {
				return super.remove(attribute);
			} finally {
				editing = false;
			}
		}

		@Override
		public List attributes() {
			IElementExpander expander = expander();
			return expander == null ? super.attributes() : expander.attributeList(this);
		}

		@Override
		public Attribute attribute(QName qName) {
			IElementExpander expander = expander();
			return expander == null ? super.attribute(qName) : expander.attribute(this, qName);
		}

		@Override
		public Attribute attribute(String name) {
			if (expander() == null) {
				return super.attribute(name);
			}
			Attribute shadow = super.attribute(name);
			return shadow == null ? null : attribute(shadow.getQName());
		}

		@Override
		public String attributeValue(QName qName) {
			Attribute attribute = attribute(qName);
			return attribute == null ? null : attribute.getValue();
		}

		@Override
		public String attributeValue(String name) {
			Attribute attribute = attribute(name);
			return attribute == null ? null : attribute.getValue();
		}
	}
}
