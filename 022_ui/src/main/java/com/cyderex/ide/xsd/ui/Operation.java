/*
 * Import and remove actions, each with a display label.
 */
package com.cyderex.ide.xsd.ui;

public enum Operation {
	IMPORT("Import"), REMOVE("Remove");

	public final String label;

	private Operation(final String label) {
		this.label = label;
	}
}
