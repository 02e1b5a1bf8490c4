package com.cyderex.model;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.dom4j.Document;

/**
 * Remembers, per model document, the element retriever that resolves its ids (the document may
 * refer to elements of other documents of the project). Documents are held weakly.
 */
public final class ModelDocuments {

	private static final Map<Document, ElementRetriever> RETRIEVERS = Collections
			.synchronizedMap(new WeakHashMap<Document, ElementRetriever>());

	private ModelDocuments() {
	}

	public static void setElementRetriever(Document document, ElementRetriever retriever) {
		if (retriever == null) {
			RETRIEVERS.remove(document);
		} else {
			RETRIEVERS.put(document, retriever);
		}
	}

	/** The retriever set for the document, or null. */
	public static ElementRetriever getElementRetriever(Document document) {
		return document == null ? null : RETRIEVERS.get(document);
	}
}
