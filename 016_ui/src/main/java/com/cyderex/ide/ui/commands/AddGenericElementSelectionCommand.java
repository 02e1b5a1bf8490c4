/*
 * Selection-driven counterpart of the generic add command. At execute time the parent is taken
 * from the single selected model. The new element gets the first free id in the nearest
 * ancestor-or-self with an id and a numbered name, then the subclass's fillNewElement hook runs,
 * and the element is attached and opened for direct edit. Undo deletes the element and reselects
 * the parent, and redo re-attaches it to the same parent.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.commands.SelectionCommand;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public abstract class AddGenericElementSelectionCommand extends SelectionCommand {

	private IMFElement parent;
	private IMFElement newElement;
	private Class<? extends IMFElement> publicType;

	public AddGenericElementSelectionCommand(String modelId, Class<? extends IMFElement> publicType) {
		super(modelId);
		this.publicType = publicType;
	}

	/**
	 * For example, a qualified name "X" with index 3 gives "X 3".
	 */
	protected String generateName(IMFElement newElement, int index) {
		return newElement.getQName().getQualifiedName() + ' ' + index;
	}

	@Override
	public final void execute() {
		// The parent is fixed here, so undo and redo act on the parent that was selected when the
		// command ran, not on the current selection.
		parent = getSingleSelectedModel();
		setRootElement(parent);
		newElement = createElement(publicType, getModelId());
		IMFElement ancestor = MFElementHelper.getAncestorOrSelfWithId(parent);
		String ancestorId = (ancestor != null) ? ancestor.valueOf("@id") : "";
		IMFIdProvider.FirstFreeId firstFreeId = parent.getRootElement().getIdProvider().getFirstFreeId(ancestorId, publicType, null,
				true);
		// With no free id available, the element is added without an id or a name.
		if (firstFreeId != null) {
			setAttribute(newElement, "id", firstFreeId.idValue);
			setAttribute(newElement, "name", generateName(newElement, firstFreeId.idIndex));
		}
		fillNewElement(newElement);
		addChild(newElement, parent, null);
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newElement));
		directEdit(newElement);
	}

	protected void fillNewElement(IMFElement newElement) {
	}

	@Override
	public final void undo() {
		delete(newElement);
		endOperationSession();
		select(parent);
	}

	@Override
	public final void redo() {
		addChild(newElement, parent, null);
		endOperationSession();
		select(newElement);
	}

}
