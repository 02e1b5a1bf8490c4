/*
 * Documentation page of the validation rule editor: its body is the documentation master-details
 * block, and each model change goes first to the page's binder, then to the block, which refreshes
 * its tree and current details page. Global actions do nothing here.
 */
package com.cyderex.ide.components.ui.editors.validation;

import com.cyderex.mf.core.ModelChangedEvent;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * Descriptions of the rule and of its elements.
 */
final class DocumentationPage extends AbstractEditorPage {

	private final DocumentationMasterDetailsBlock block = new DocumentationMasterDetailsBlock(this);

	DocumentationPage(FormEditor editor) {
		super(editor, "Documentation", "Documentation");
	}

	@Override
	protected void fillBody(Composite parent) {
		block.createContent(getManagedForm());
	}

	@Override
	protected void performGlobalAction(String id) {
	}

	@Override
	public void modelChanged(ModelChangedEvent event) {
		getBinder().modelChanged(event);
		block.modelChanged(event);
	}
}
