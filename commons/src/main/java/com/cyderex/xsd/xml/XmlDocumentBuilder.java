package com.cyderex.xsd.xml;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;

import javax.xml.namespace.QName;

/** The nodes whose values fill a document to be sent (the inputs of a request). */
public class XmlDocumentBuilder extends XmlDocumentNodes {

	public XmlDocumentBuilder(XmlSchemaElement root, XmlSchemaCollection schemas) {
		super(root, schemas);
	}

	public XmlDocumentBuilder(QName rootName, XmlSchemaComplexType root, XmlSchemaCollection schemas) {
		super(rootName, root, schemas);
	}
}
