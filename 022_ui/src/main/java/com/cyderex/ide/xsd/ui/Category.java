package com.cyderex.ide.xsd.ui;

/**
 * Top-level groups of the XSD synchronization tree. The tree's label provider shows toString(),
 * followed by the count of the elements beneath the group.
 */
public enum Category {
	ENTITIES("Entities"), RELATIONSHIPS("Relationships");

	private final String label;

	private Category(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
