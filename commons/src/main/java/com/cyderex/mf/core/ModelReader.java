package com.cyderex.mf.core;

import com.google.common.io.ByteSource;
import com.google.common.io.CharSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Visitor;
import org.dom4j.io.SAXReader;

/**
 * Reads model documents; an optional visitor may adjust the XML before the model sees it.
 */
public final class ModelReader {

	private final Visitor preVisitor;

	public ModelReader() {
		this(null);
	}

	public ModelReader(Visitor preVisitor) {
		this.preVisitor = preVisitor;
	}

	public IModelDocument loadDocument(ByteSource source, IMetaModel metaModel) throws IOException, DocumentException {
		InputStream input = source.openStream();
		try {
			return load(reader(metaModel).read(input), metaModel);
		} finally {
			input.close();
		}
	}

	public IModelDocument loadDocumentFromReader(CharSource source, IMetaModel metaModel) throws IOException, DocumentException {
		Reader input = source.openStream();
		try {
			return load(reader(metaModel).read(input), metaModel);
		} finally {
			input.close();
		}
	}

	/** A document of the meta-model with the given document (e.g. parsed elsewhere). */
	public IModelDocument loadDocument(Document document, IMetaModel metaModel) {
		return load(document, metaModel);
	}

	/** A new document whose root is a new element of the type. */
	public IModelDocument newDocument(Class<? extends IModelElement> rootType, IMetaModel metaModel) {
		DocumentFactory factory = Models.getXmlDocumentFactory(metaModel);
		Document document = factory.createDocument();
		ModelDocument modelDoc = new ModelDocument(metaModel, document);
		document.setRootElement(factory.createElement(modelDoc.qname(rootType)));
		return modelDoc;
	}

	private static SAXReader reader(IMetaModel metaModel) {
		return new SAXReader(Models.getXmlDocumentFactory(metaModel));
	}

	private IModelDocument load(Document document, IMetaModel metaModel) {
		if (preVisitor != null) {
			document.accept(preVisitor);
		}
		return new ModelDocument(metaModel, document);
	}
}
