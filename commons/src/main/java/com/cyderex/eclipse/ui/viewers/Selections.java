package com.cyderex.eclipse.ui.viewers;

/** The same helper under the package name that older parts import. */
public class Selections extends com.cyderex.commons.eclipse.ui.viewers.Selections {

	protected Selections() {
	}
}
