/*
 * Sub-elements version of the rule tree: it hides both kinds of description, leaving the rule, its
 * sub-elements, properties and conditions, and builds details pages from
 * SubElementsDetailsFormPart. Model changes are forwarded only to pages of that kind.
 */
package com.cyderex.ide.components.ui.editors.validation;

import com.cyderex.ide.components.core.model.validation.IDescription;
import com.cyderex.ide.components.core.model.validation.IInputDescription;
import com.cyderex.ide.components.core.model.validation.IValidationElement;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.ModelChangedEvent;

import org.eclipse.ui.forms.IDetailsPage;

/**
 * Sub-elements, properties and conditions of the rule, each with the details page of its type.
 */
final class SubElementsMasterDetailsBlock extends AbstractValidationMasterDetailsBlock {

	SubElementsMasterDetailsBlock(AbstractEditorPage page) {
		super(page, "Sub-Elements");
	}

	@Override
	protected boolean isShown(IValidationElement element) {
		// Since isShown also gates children in the tree, nothing under a hidden description shows
		// up either.
		return !(element instanceof IDescription) && !(element instanceof IInputDescription);
	}

	@Override
	protected IDetailsPage newPage(Class<? extends IModelElement> type) {
		return SubElementsDetailsFormPart.newPage(type, this);
	}

	@Override
	protected void forwardModelChanged(IDetailsPage detailsPage, ModelChangedEvent event) {
		// Other pages are left without the event.
		if (detailsPage instanceof SubElementsDetailsFormPart) {
			((SubElementsDetailsFormPart<?>) detailsPage).doModelChanged(event);
		}
	}
}
