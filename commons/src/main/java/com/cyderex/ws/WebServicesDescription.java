package com.cyderex.ws;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A read web-services description (WSDL or WADL document): its services and their operations,
 * with the schemas its messages refer to.
 */
public class WebServicesDescription {

	public enum Type {
		WSDL, WADL
	}

	private final Type type;
	private final String location;
	private final XmlSchemaCollection schemas;
	private final List<WebService> services = new ArrayList<WebService>();

	public WebServicesDescription(Type type, String location, XmlSchemaCollection schemas) {
		this.type = type;
		this.location = location;
		this.schemas = schemas;
	}

	public Type getType() {
		return type;
	}

	public String getLocation() {
		return location;
	}

	public XmlSchemaCollection getSchemas() {
		return schemas;
	}

	public List<WebService> getServices() {
		return Collections.unmodifiableList(services);
	}

	public void addService(WebService service) {
		services.add(service);
	}

	/** The operation with that id in any service; null when there is none (or the id is blank). */
	public WebServiceOperation getOperationById(String id) {
		if (id == null || id.length() == 0) {
			return null;
		}
		for (WebService service : services) {
			for (WebServiceOperation operation : service.getOperations()) {
				if (id.equals(operation.getId())) {
					return operation;
				}
			}
		}
		return null;
	}
}
