package com.cyderex.eclipse.ui.dialogs;

/** The same helper under the package name that older parts import. */
public class Dialogs extends com.cyderex.commons.eclipse.ui.dialogs.Dialogs {

	protected Dialogs() {
	}
}
