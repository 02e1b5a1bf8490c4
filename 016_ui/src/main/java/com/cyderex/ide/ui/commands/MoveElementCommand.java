package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.ui.commands.AbstractMFMoveCommand;
import com.cyderex.ide.model.IWebMLElement;

/**
 * Moves an element (a layout item dragged in the layout tree) into a new parent, before the given
 * sibling (last when null). Undo puts it back in its former parent, before its former sibling.
 */
public final class MoveElementCommand extends AbstractMFMoveCommand {

	private final IWebMLElement element;
	private final IWebMLElement newParent;
	private final IMFElement newNextSibling;
	private IMFElement oldParent;
	private IMFElement oldNextSibling;

	public MoveElementCommand(IWebMLElement element, IWebMLElement newParent, IMFElement newNextSibling) {
		super(element);
		this.element = element;
		this.newParent = newParent;
		this.newNextSibling = newNextSibling;
		setLabel("Move");
	}

	/** An element can't be moved before itself, nor into itself or its own content. */
	@Override
	public boolean canExecute() {
		if (element == null || newParent == null || newNextSibling == element) {
			return false;
		}
		for (IMFElement e = newParent; e != null; e = e.getParentElement()) {
			if (e == element) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void execute() {
		oldParent = element.getParentElement();
		oldNextSibling = element.getNextSiblingElement();
		move(newParent, newNextSibling);
		select(element);
		endOperationSession();
	}

	@Override
	public void redo() {
		move(newParent, newNextSibling);
		select(element);
		endOperationSession();
	}

	@Override
	public void undo() {
		move(oldParent, oldNextSibling);
		select(element);
		endOperationSession();
	}

	private void move(IMFElement parent, IMFElement nextSibling) {
		new DeleteMFOperation(element, getRootElement()).execute();
		new AddChildMFOperation(element, parent, nextSibling, getRootElement()).execute();
	}
}
