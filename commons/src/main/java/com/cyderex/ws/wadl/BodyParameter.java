package com.cyderex.ws.wadl;

import com.cyderex.xsd.ObjectInfo;

/**
 * A value carried in a representation body: a node of the XML element the representation
 * declares, or one of its plain params (info null).
 */
public class BodyParameter {

	private final String id;
	private final String name;
	private final ObjectInfo info;

	public BodyParameter(String id, String name, ObjectInfo info) {
		this.id = id;
		this.name = name;
		this.info = info;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ObjectInfo getInfo() {
		return info;
	}

	@Override
	public String toString() {
		return name;
	}
}
