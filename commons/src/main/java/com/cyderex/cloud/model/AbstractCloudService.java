/*
 * Holds the id, display name and service type shared by every kind of account; subclasses pass the
 * type up and add their own credentials.
 */
package com.cyderex.cloud.model;

import com.cyderex.cloud.CloudServiceType;

/** Identity of a registered cloud account. */
public abstract class AbstractCloudService implements ICloudService {

	private final String id;
	private final String name;
	private final CloudServiceType type;

	protected AbstractCloudService(String id, String name, CloudServiceType type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public CloudServiceType getType() {
		return type;
	}

	@Override
	public String toString() {
		// Gives text such as "My account [label]", taken from the type's label.
		return name + " [" + type.getLabel() + "]";
	}
}
