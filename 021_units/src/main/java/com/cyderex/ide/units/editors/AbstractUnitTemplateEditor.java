/*
 * Template editor base for unit templates that adds nothing to TemplateEditor's construction.
 */
package com.cyderex.ide.units.editors;

import com.cyderex.commons.mf.ui.editors.script.TemplateEditor;

abstract public class AbstractUnitTemplateEditor extends TemplateEditor {

	protected AbstractUnitTemplateEditor() {
		super();
	}

}
