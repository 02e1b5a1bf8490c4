package com.cyderex.eclipse.ui.editors;

/** The same helper under the package name that older parts import. */
public class EditorInputs extends com.cyderex.commons.eclipse.ui.editors.EditorInputs {

	protected EditorInputs() {
	}
}
