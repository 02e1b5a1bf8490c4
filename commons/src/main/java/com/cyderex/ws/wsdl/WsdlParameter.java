package com.cyderex.ws.wsdl;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.ws.WebServiceParameter;
import com.cyderex.xsd.ObjectInfo;

/** A node of a SOAP message body: its id is the node path inside the message. */
public class WsdlParameter extends WebServiceParameter {

	private final ObjectInfo info;

	public WsdlParameter(String id, String name, XmlSchemaType type, ObjectInfo info) {
		super(id, name, type);
		this.info = info;
	}

	public ObjectInfo getInfo() {
		return info;
	}
}
