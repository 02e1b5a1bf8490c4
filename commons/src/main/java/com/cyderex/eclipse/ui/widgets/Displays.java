package com.cyderex.eclipse.ui.widgets;

/** The same helper under the package name that older parts import. */
public class Displays extends com.cyderex.commons.eclipse.ui.widgets.Displays {

	protected Displays() {
	}
}
