package com.cyderex.commons.base.soap;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/** SOAP 1.1 envelopes as dom4j documents. */
public final class SoapDocuments {

	public static final String ENVELOPE_NS_URI = "http://schemas.xmlsoap.org/soap/envelope/";

	public static final Namespace ENVELOPE_NS = Namespace.get("soapenv", ENVELOPE_NS_URI);

	private static final DocumentFactory DOCUMENT_FACTORY = new DocumentFactory();

	private SoapDocuments() {
	}

	public static DocumentFactory getDocumentFactory() {
		return DOCUMENT_FACTORY;
	}

	/** A new envelope whose body holds an element of that name, which is returned. */
	public static Element newRequest(QName methodName) {
		Document document = DOCUMENT_FACTORY.createDocument();
		Element envelope = document.addElement(QName.get("Envelope", ENVELOPE_NS));
		envelope.addElement(QName.get("Header", ENVELOPE_NS));
		Element body = envelope.addElement(QName.get("Body", ENVELOPE_NS));
		return body.addElement(methodName);
	}

	/** The envelope's Body element, null when there is none. */
	public static Element getBody(Document document) {
		Element envelope = document.getRootElement();
		return envelope == null ? null : child(envelope, "Body");
	}

	/** The first element in the Body, null when the body is empty or missing. */
	public static Element getFirstBodyChild(Document document) {
		Element body = getBody(document);
		if (body == null) {
			return null;
		}
		Iterator<?> i = body.elementIterator();
		return i.hasNext() ? (Element) i.next() : null;
	}

	/** The Fault element in the Body, null when the response is no fault. */
	public static Element getFault(Document document) {
		Element body = getBody(document);
		return body == null ? null : child(body, "Fault");
	}

	/** The text of the fault's faultstring, "" when missing. */
	public static String getFaultString(Element fault) {
		Element e = child(fault, "faultstring");
		return e == null ? "" : e.getTextTrim();
	}

	/** The text of the fault's detail (with that of its descendants), "" when missing. */
	public static String getFaultDetail(Element fault) {
		Element e = child(fault, "detail");
		return e == null ? "" : e.getStringValue().trim();
	}

	private static Element child(Element parent, String localName) {
		for (Iterator<?> i = parent.elementIterator(); i.hasNext();) {
			Element e = (Element) i.next();
			if (localName.equals(e.getName())) {
				return e;
			}
		}
		return null;
	}
}
