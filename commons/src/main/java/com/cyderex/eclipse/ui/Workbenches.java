package com.cyderex.eclipse.ui;

/** The same helper under the package name that older parts import. */
public class Workbenches extends com.cyderex.commons.eclipse.ui.Workbenches {

	protected Workbenches() {
	}
}
