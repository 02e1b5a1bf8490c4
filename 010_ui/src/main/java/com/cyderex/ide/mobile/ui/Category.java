package com.cyderex.ide.mobile.ui;

/**
 * Grouping nodes of the synchronization tree. The tree's label provider shows toString().
 */
public enum Category {
	DATA_SERVICES ("Data Services"),
	USER_SERVICES ("User Services"),
	CLASSES ("Classes"),
	RELATIONSHIPS ("Relationships"),
	NO_CHANGES ("No changes found");

	public final String label;

	private Category(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
