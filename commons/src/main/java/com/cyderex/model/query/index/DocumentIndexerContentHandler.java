package com.cyderex.model.query.index;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.io.SAXContentHandler;
import org.xml.sax.SAXException;

/**
 * A SAX handler that builds a dom4j document and, once it is read, the index of its ids.
 */
public class DocumentIndexerContentHandler extends SAXContentHandler {

	/** The document read and its index. */
	public static final class Result {
		private final Document document;
		private final Index index;

		Result(Document document, Index index) {
			this.document = document;
			this.index = index;
		}

		public Document getDocument() {
			return document;
		}

		public Index getIndex() {
			return index;
		}
	}

	private Result result;

	public DocumentIndexerContentHandler(DocumentFactory documentFactory) {
		super(documentFactory);
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		Document document = getDocument();
		result = new Result(document, new Index(document));
	}

	/**
	 * @throws IllegalStateException before the document has been read
	 */
	public Result getResult() {
		if (result == null) {
			throw new IllegalStateException("No document read yet");
		}
		return result;
	}
}
