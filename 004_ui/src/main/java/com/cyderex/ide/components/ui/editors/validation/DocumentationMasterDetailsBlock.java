/*
 * Documentation version of the rule tree: it shows every validation element except descriptions,
 * input descriptions included, and builds its details pages from DocumentationDetailsFormPart.
 * Model changes reach only the pages of that kind.
 */
package com.cyderex.ide.components.ui.editors.validation;

import com.cyderex.ide.components.core.model.validation.IDescription;
import com.cyderex.ide.components.core.model.validation.IValidationElement;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.ModelChangedEvent;

import org.eclipse.ui.forms.IDetailsPage;

/**
 * The rule and its elements with the description of the selected one (input descriptions also
 * with their name).
 */
final class DocumentationMasterDetailsBlock extends AbstractValidationMasterDetailsBlock {

	DocumentationMasterDetailsBlock(AbstractEditorPage page) {
		super(page, "Elements");
	}

	@Override
	protected boolean isShown(IValidationElement element) {
		// Input descriptions stay in this tree, unlike in the sub-elements block.
		return !(element instanceof IDescription);
	}

	@Override
	protected IDetailsPage newPage(Class<? extends IModelElement> type) {
		return DocumentationDetailsFormPart.newPage(type, this);
	}

	@Override
	protected void forwardModelChanged(IDetailsPage detailsPage, ModelChangedEvent event) {
		// Any other kind of page is left without the event.
		if (detailsPage instanceof DocumentationDetailsFormPart) {
			((DocumentationDetailsFormPart<?>) detailsPage).doModelChanged(event);
		}
	}
}
