/*
 * Base class for sync nodes that carry a list of properties, such as entities, attributes and
 * relationships.
 */
package com.cyderex.ide.xsd.ui.model;

import com.cyderex.ide.xsd.ui.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PropertyHolder extends SyncNode {
	private List<Property> properties;

	protected PropertyHolder(String type, Status status, SyncNode parent,
			XsdSyncModel syncModel) {
		super(type, status, parent, syncModel);
		this.properties = new ArrayList<Property>();
	}

	public List<Property> getProperties() {
		return Collections.unmodifiableList(this.properties);
	}

	public Property addProperty(Status status) {
		Property p = new Property(status, this, getSyncModel());
		this.properties.add(p);
		return p;
	}

	/**
	 * Properties come first, then whatever the base node reports. The combined list is rebuilt on
	 * each call and wrapped read-only.
	 */
	public List<SyncNode> getChildren() {
		List<SyncNode> children = new ArrayList<SyncNode>();
		children.addAll(this.properties);
		children.addAll(super.getChildren());
		return Collections.unmodifiableList(children);
	}
}
