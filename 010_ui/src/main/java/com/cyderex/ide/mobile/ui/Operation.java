/*
 * Operations a node can be marked with, each with a display label.
 */
package com.cyderex.ide.mobile.ui;

public enum Operation {
	IMPORT ("Import"),
	REMOVE ("Remove");
	
	public final String label;
	
	private Operation(String label) {
		this.label = label;
	}
}
