/*
 * An abstract service holding an id, a display name and the operations added to it in order;
 * toString returns the name so it can be shown directly in lists.
 */
package com.cyderex.ws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A service of a description: a WSDL port or a WADL resource. */
public abstract class WebService {

	private final String id;
	private final String name;
	private final List<WebServiceOperation> operations = new ArrayList<WebServiceOperation>();

	protected WebService(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<WebServiceOperation> getOperations() {
		// Callers get a read-only view, so addOperation is the only way operations are added.
		return Collections.unmodifiableList(operations);
	}

	public void addOperation(WebServiceOperation operation) {
		operations.add(operation);
	}

	@Override
	public String toString() {
		return name;
	}
}
