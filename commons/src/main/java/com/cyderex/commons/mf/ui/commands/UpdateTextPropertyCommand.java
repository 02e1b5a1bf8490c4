/*
 * Sets the text of a named child of an element, creating or removing the child as needed, as an
 * undoable command. execute looks the child up once and records in flags which of three cases
 * applies: create, remove, or only set the text. redo and undo then replay the case from those
 * flags and the saved child, text and sibling. For example, a missing child with text "x" is
 * created, added and given "x", and undo deletes it again. An existing child given "" with
 * leaveEmptyNode false is deleted, and undo puts it back before its old next sibling.
 */
package com.cyderex.commons.mf.ui.commands;

import java.util.List;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.SetTextMFOperation;

/**
 * Sets the text of a child element (by name) of an element: the child is created (of the given
 * public type) when missing, and removed when the text becomes empty unless leaveEmptyNode.
 */
public class UpdateTextPropertyCommand extends AbstractMFCommand {

	private final IMFElement element;

	private final String text;

	private final String childName;

	private final Class<? extends IMFElement> childPublicType;

	private final boolean leaveEmptyNode;

	/**
	 * The child that was found, or the one created in execute; redo and undo both act on this same
	 * object.
	 */
	private IMFElement child;

	/**
	 * The sibling that followed the removed child; undo uses it to restore the child's position.
	 */
	private IMFElement nextSibling;

	/**
	 * The text before the change, read with valueOf; it is null when the child was missing.
	 */
	private String oldText;

	private boolean created;

	private boolean removed;

	public UpdateTextPropertyCommand(IMFElement element, String text, String childName,
			Class<? extends IMFElement> childPublicType, boolean leaveEmptyNode) {
		super(element);
		this.element = element;
		this.text = text == null ? "" : text;
		this.childName = childName;
		this.childPublicType = childPublicType;
		this.leaveEmptyNode = leaveEmptyNode;
		setLabel("Change " + childName);
	}

	@Override
	public boolean canExecute() {
		return element != null && childName != null;
	}

	@Override
	public void execute() {
		child = element.selectSingleElement(childName);
		oldText = child == null ? null : element.valueOf(childName);
		// A missing child with an empty text and no leaveEmptyNode is neither created nor removed,
		// so child stays null and redo only selects the element.
		created = child == null && (text.length() > 0 || leaveEmptyNode);
		removed = child != null && text.length() == 0 && !leaveEmptyNode;
		if (created) {
			child = createGenericElement(childPublicType, childName, getModelId());
		}
		if (removed) {
			List<IMFElement> siblings = element.getChildren();
			int index = siblings.indexOf(child);
			// When the removed child is last or is not found among the children, nextSibling is
			// null.
			nextSibling = index >= 0 && index + 1 < siblings.size() ? siblings.get(index + 1) : null;
		}
		redo();
	}

	@Override
	public void redo() {
		if (removed) {
			delete(child);
		} else if (child != null) {
			if (created) {
				addChild(child, element, null);
			}
			new SetTextMFOperation(child, text, getRootElement()).execute();
		}
		select(element);
		endOperationSession();
	}

	@Override
	public void undo() {
		if (removed) {
			// The saved sibling is used as the anchor only while it is still under element;
			// otherwise null is passed.
			addChild(child, element, nextSibling != null && nextSibling.getParentElement() == element ? nextSibling : null);
		} else if (created) {
			delete(child);
		} else if (child != null) {
			// This branch is reached only for a child that already existed, so oldText holds the
			// value read in execute.
			new SetTextMFOperation(child, oldText, getRootElement()).execute();
		}
		select(element);
		endOperationSession();
	}
}
