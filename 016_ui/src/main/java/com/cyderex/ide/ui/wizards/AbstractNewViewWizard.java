package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.startup.commons.wizards.AbstractSelectionWizard;
import com.cyderex.ide.ui.editors.WebProjectEditor;

/**
 * Base class defining common behavior for wizards used to create view
 * elements.
 */
abstract class AbstractNewViewWizard  extends AbstractSelectionWizard {

	protected final WebProjectEditor webProjectEditor;
	
	/**
	 * Creates wizard instance with current active editor
	 */
	public AbstractNewViewWizard() { 
		// Casts the active multi-editor, so it throws ClassCastException when that editor is not a
		// WebProjectEditor; a null editor passes through as null.
		this((WebProjectEditor)MFUIPlugin.getActiveMultiEditor());
	}
	
	/**
	 * Creates the wizard instance for specified editor
	 * @param webProjectEditor Web project editor
	 */
	public AbstractNewViewWizard(WebProjectEditor webProjectEditor) {
		this.webProjectEditor=webProjectEditor;
	}
	
}
