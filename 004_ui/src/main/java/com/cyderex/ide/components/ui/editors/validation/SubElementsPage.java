/*
 * Sub-elements page of the validation rule editor, whose body is the sub-elements master-details
 * block. Delete removes the selected element from the model document inside one update and then
 * selects its parent. A goto marker's path attribute is resolved against the rule and the element
 * found is selected. Model changes go to the binder first, then to the block.
 */
package com.cyderex.ide.components.ui.editors.validation;

import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.model.validation.IValidationElement;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.ModelChangedEvent;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * Sub-elements and properties of the rule as a tree with the details of the selected one. Delete
 * removes the selected element; a goto marker selects the element its path names.
 */
final class SubElementsPage extends AbstractEditorPage {

	private final SubElementsMasterDetailsBlock block = new SubElementsMasterDetailsBlock(this);

	SubElementsPage(FormEditor editor) {
		super(editor, "Sub-Elements", "Sub-Elements and Properties");
	}

	@Override
	protected void fillBody(Composite parent) {
		block.createContent(getManagedForm());
	}

	@Override
	protected void performGlobalAction(String id) {
		// Only Delete is handled, and never in a read-only editor.
		if (!ActionFactory.DELETE.getId().equals(id) || isReadOnly()) {
			return;
		}
		IValidationElement element = block.getSelectedElement();
		// The rule is the tree root and is never removed; an empty selection does nothing.
		if (element == null || element instanceof IValidationRule) {
			return;
		}
		// The parent is taken before the removal so that it can be selected afterwards.
		IModelElement parent = element.getParent();
		IModelDocument document = getValidationRule().getDocument();
		// startUpdate and endUpdate bracket the removal as one document change.
		document.startUpdate().removeChild(parent, element);
		document.endUpdate();
		block.select(parent);
	}

	@Override
	public void gotoMarker(IMarker marker) {
		String path = marker.getAttribute(ComponentsCore.GOTO_MARKER_PATH_ATTRIBUTE, null);
		if (path != null) {
			// A path that resolves to nothing yields null, which clears the selection.
			block.select(getValidationRule().selectSingle(path));
		}
	}

	@Override
	public void modelChanged(ModelChangedEvent event) {
		getBinder().modelChanged(event);
		block.modelChanged(event);
	}
}
