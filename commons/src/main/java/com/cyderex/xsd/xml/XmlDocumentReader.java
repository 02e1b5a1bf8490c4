package com.cyderex.xsd.xml;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;

import javax.xml.namespace.QName;

/** The nodes whose values are read from a received document (the outputs of a response). */
public class XmlDocumentReader extends XmlDocumentNodes {

	public XmlDocumentReader(XmlSchemaElement root, XmlSchemaCollection schemas) {
		super(root, schemas);
	}

	public XmlDocumentReader(QName rootName, XmlSchemaComplexType root, XmlSchemaCollection schemas) {
		super(rootName, root, schemas);
	}
}
