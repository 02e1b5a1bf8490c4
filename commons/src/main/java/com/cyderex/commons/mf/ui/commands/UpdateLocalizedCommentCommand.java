package com.cyderex.commons.mf.ui.commands;

import java.util.List;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.NewCommentNode;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.SetTextMFOperation;

/**
 * Sets the text of an element's comment (the element at the comment XPath): an existing comment
 * gets the text, or loses it to an empty text (it is removed, unless empty nodes are left); with
 * none, the new comment the subclass gives is added with the text. Undoable.
 */
public abstract class UpdateLocalizedCommentCommand extends AbstractOperationsCommand {

	private final IMFElement model;

	private final String text;

	private final String commentXPath;

	private final boolean leaveEmptyNode;

	public UpdateLocalizedCommentCommand(IMFElement model, String text, String commentXPath, boolean leaveEmptyNode) {
		super(model.getRootElement(), false);
		this.model = model;
		this.text = text == null ? "" : text;
		this.commentXPath = commentXPath;
		this.leaveEmptyNode = leaveEmptyNode;
	}

	/** The comment to add when the element has none (its elementToAdd, owner and XPath). */
	protected abstract NewCommentNode getNewLocalizedComment();

	@Override
	protected void doExecute(List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
			IMFRootElement rootElement, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		IMFElement existing = model.selectSingleElement(commentXPath);
		if (existing != null) {
			if (text.isEmpty() && !leaveEmptyNode) {
				Operations.removeNode(existing, undoOperations, redoOperations, rootElement);
			} else {
				setText(existing, undoOperations, redoOperations, rootElement);
			}
			return;
		}
		if (text.isEmpty() && !leaveEmptyNode) {
			return;
		}
		NewCommentNode node = getNewLocalizedComment();
		if (node == null || node.elementToAdd == null) {
			return;
		}
		IMFElement parent = node.owner;
		int slash = node.xpath != null ? node.xpath.lastIndexOf('/') : -1;
		if (slash > 0 && parent.selectSingleElement(node.xpath.substring(0, slash)) != null) {
			parent = parent.selectSingleElement(node.xpath.substring(0, slash));
		}
		Operations.addNode(node.elementToAdd, parent, null, false, undoOperations, redoOperations, rootElement);
		setText(node.elementToAdd, undoOperations, redoOperations, rootElement);
	}

	private void setText(IMFElement comment, List<IMFOperation> undoOperations, List<IMFOperation> redoOperations,
			IMFRootElement rootElement) {
		String old = comment.getText();
		IMFOperation redo = new SetTextMFOperation(comment, text, rootElement);
		redo.execute();
		redoOperations.add(redo);
		undoOperations.add(0, new SetTextMFOperation(comment, old, rootElement));
	}
}
