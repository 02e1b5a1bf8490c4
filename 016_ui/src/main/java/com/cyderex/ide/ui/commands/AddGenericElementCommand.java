/*
 * Generic command that adds a new element of a given type under a fixed parent element. It takes
 * the first free id within the nearest ancestor-or-self that has an id, and derives a numbered
 * default name. fillNewElement lets subclasses add content before the element is attached.
 * doExecute, doUndo and doRedo do the model work without closing the operation session, so other
 * commands can combine them. execute, undo and redo add the session close, labelling and
 * selection.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public class AddGenericElementCommand extends AbstractMFCommand {

	private IMFElement element;
	private IMFElement newElement;
	private Class<? extends IMFElement> publicType;

	public AddGenericElementCommand(IMFElement element, Class<? extends IMFElement> publicType) {
		super(element);
		this.element = element;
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
		newElement = doExecute();
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newElement));
		directEdit(newElement);
	}

	public final IMFElement doExecute() {
		newElement = createElement(publicType, getModelId());
		IMFElement ancestor = MFElementHelper.getAncestorOrSelfWithId(element);
		// With no ancestor that has an id, the id lookup is scoped to the empty string.
		String ancestorId = (ancestor != null) ? ancestor.valueOf("@id") : "";
		IMFIdProvider.FirstFreeId firstFreeId = element.getRootElement().getIdProvider().getFirstFreeId(ancestorId, publicType, null,
				true);
		// With no free id available, the element is added without an id or a name.
		if (firstFreeId != null) {
			setAttribute(newElement, "id", firstFreeId.idValue);
			setAttribute(newElement, "name", generateName(newElement, firstFreeId.idIndex));
		}
		// Runs before addChild, so the subclass fills the element while it is still detached.
		fillNewElement(newElement);
		addChild(newElement, element, null);
		return newElement;
	}

	protected void fillNewElement(IMFElement newElement) {
	}

	@Override
	public final void undo() {
		doUndo();
		endOperationSession();
		select(element);
	}

	public final void doUndo() {
		delete(newElement);
	}

	@Override
	public final void redo() {
		doRedo();
		endOperationSession();
		select(newElement);
	}

	public final void doRedo() {
		addChild(newElement, element, null);
	}

}
