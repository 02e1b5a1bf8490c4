/*
 * Base for nodes that own a list of properties. addProperty creates a property parented to this
 * node that shares its model, and getChildren lists those properties ahead of any children the
 * superclass reports.
 */
package com.cyderex.ide.mobile.ui.model;

import com.cyderex.ide.mobile.ui.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PropertyHolder extends SyncNode {

	private List<Property> properties;

	protected PropertyHolder(String type, Status status, SyncNode parent,
			MobileSyncModel syncModel) {
		super(type, status, parent, syncModel);
		properties = new ArrayList<Property>();
	}

	public List<Property> getProperties() {
		return Collections.unmodifiableList(properties);
	}
	
	public Property addProperty(Status status) {
		Property property = new Property(status, this, getSyncModel());
		properties.add(property);
		return property;
	}

	@Override
	public List<SyncNode> getChildren() {
		List<SyncNode> children = new ArrayList<SyncNode>();
		children.addAll(properties);
		// The superclass is SyncNode, whose children list is empty, so the result holds only the
		// properties.
		children.addAll(super.getChildren());
		return Collections.unmodifiableList(children);
	}
}
